/*
 * Consumes the topic with a Spark Streaming direct Kafka stream on a local master. For each record
 * it measures the delay between the record's Kafka timestamp and the moment it is processed, feeds
 * that delay to a shared UtilStats, and parses the JSON value into a Person. The mapping function
 * runs inside each micro-batch through foreachRDD, where count() is the action that forces it.
 * main then blocks in awaitTermination until the context stops.
 */
package fr.evbelix.kafkaLatency.streaming;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.evbelix.kafkaLatency.model.Person;
import fr.evbelix.kafkaLatency.utils.Config;
import fr.evbelix.kafkaLatency.utils.UtilStats;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;

public class KafkaSpark {

    static ObjectMapper mapper = new ObjectMapper();
    static UtilStats stats = new UtilStats("KafkaSpark");
    private static final Logger logger = Logger.getLogger(KafkaSpark.class);

    /**
     * The static fields used here are resolved in whichever JVM runs the task; under local[*] that
     * is this JVM, so every task updates the same stats instance.
     */
    static Function<ConsumerRecord<String, String>, Person> function = cr -> {

        // cr.timestamp() is epoch milliseconds. Both it and now() use the default zone, so the
        // zone cancels out of the difference.
        LocalDateTime kafkaTimestamp = LocalDateTime.ofInstant(Instant.ofEpochMilli(cr.timestamp()),
                TimeZone.getDefault().toZoneId());

        LocalDateTime now = LocalDateTime.now();

        long millis = ChronoUnit.MILLIS.between(kafkaTimestamp, now);

        // Spark's Function.call may throw Exception, so a parse failure fails the task. Because
        // treatStats comes after the parse, an unparsable record records no latency.
        Person p = mapper.readValue(cr.value(), Person.class);
        stats.treatStats(millis);

        return p;
    };

    public static void main(String[] args) {

        JavaStreamingContext sc = null;

        try {
            String brokers = Config.getProperty("bootstrap.servers");
            String topic = Config.getProperty("topic");
            Integer sparkStreamingInterval = Config.getIntProperty("spark.streaming.interval");
            Integer maxPollRecords = Config.getIntProperty("max.poll.records");

            SparkConf sparkConf = new SparkConf().setMaster("local[*]")
                    .set("spark.streaming.stopGracefullyOnShutdown", "true")
                    .set("spark.ui.enabled", "false")
                    .set("spark.eventLog.enabled", "false")
                    .set("spark.streaming.backpressure.enabled", "true")
                    .setAppName("kafkaSparkStreaming");

            // The batch interval is read in milliseconds, so a value of 500 gives two
            // micro-batches per second.
            sc = new JavaStreamingContext(sparkConf, Durations.milliseconds(sparkStreamingInterval));

            Map<String, Object> kafkaParams = new HashMap<>();

            kafkaParams.put("bootstrap.servers", brokers);
            // Kafka accepts deserializer settings as Class objects as well as class names.
            kafkaParams.put("key.deserializer", StringDeserializer.class);
            kafkaParams.put("value.deserializer", StringDeserializer.class);
            kafkaParams.put("group.id", "KafkaSpark");
            // A group with no committed offset starts at the end of the log, so only records
            // produced after subscription are measured.
            kafkaParams.put("auto.offset.reset", "latest");
            kafkaParams.put("max.poll.records", maxPollRecords);

            Collection<String> topics = Arrays.asList(topic);

            // PreferConsistent spreads topic partitions evenly over the available executors.
            JavaInputDStream<ConsumerRecord<String, String>> stream =
                    KafkaUtils.createDirectStream(sc, LocationStrategies.PreferConsistent()

                            , ConsumerStrategies.Subscribe(topics, kafkaParams)
                    );

            stream.foreachRDD(rdd -> {

                // map is lazy; without the count() action the function would never run. The count
                // itself is discarded.
                rdd.map(function).count();

            });

            sc.start();

            sc.awaitTermination();

        } catch (Exception e) {
            // Errors are logged and not rethrown, so main returns normally. stop(true, true) also
            // stops the SparkContext and lets already received data finish processing.
            logger.error("Error " + e.getMessage());
            if (sc != null) {
                sc.stop(true, true);
            }

        }

    }
}
