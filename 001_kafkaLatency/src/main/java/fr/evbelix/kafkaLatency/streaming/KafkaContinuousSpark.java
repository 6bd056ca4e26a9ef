package fr.evbelix.kafkaLatency.streaming;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.evbelix.kafkaLatency.model.Person;
import fr.evbelix.kafkaLatency.utils.Config;
import fr.evbelix.kafkaLatency.utils.UtilStats;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.streaming.OutputMode;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.streaming.Trigger;

import scala.Tuple2;

/**
 * Structured Streaming in continuous-trigger mode; latency is the time from the Kafka record
 * timestamp to processing by the map.
 */
public class KafkaContinuousSpark {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Logger logger = Logger.getLogger(KafkaContinuousSpark.class);

    public static void main(String[] args) {

        StreamingQuery query = null;
        SparkSession spark = null;
        try {

            String brokers = Config.getProperty("bootstrap.servers");
            String topic = Config.getProperty("topic");
            Integer SparkContinuousInterval = Config.getIntProperty("spark.continuous.interval");
            Integer maxPollRecords = Config.getIntProperty("max.poll.records");

            UtilStats stats = new UtilStats();

            SparkConf sparkConf = new SparkConf().setMaster("local[*]")
                    .set("spark.streaming.stopGracefullyOnShutdown", "true")
                    .set("spark.ui.showConsoleProgress", "false")
                    .set("spark.eventLog.enabled", "false")
                    .set("spark.streaming.backpressure.enabled", "true")
                    .setAppName("kafkaContinuous");

            SparkContext sc = new SparkContext(sparkConf);

            spark = new SparkSession(sc);

            // "latest" means only records produced after the query starts are measured.
            Dataset<Tuple2<String, Timestamp>> line = spark.readStream().format("kafka")
                    .option("kafka.bootstrap.servers", brokers)
                    .option("subscribe", topic)
                    .option("max.poll.records", maxPollRecords)
                    .option("startingOffsets", "latest")
                    .load()
                    .select("value", "timestamp")
                    .as(Encoders.tuple(Encoders.STRING(), Encoders.TIMESTAMP()));

            // The JSON is parsed only to include deserialisation cost in the timing; the parsed
            // Person is discarded.
            Dataset<Long> json = line.map((MapFunction<Tuple2<String, Timestamp>, Long>) (row) -> {

                LocalDateTime now = LocalDateTime.now();
                LocalDateTime parsedDate = row._2.toLocalDateTime();
                // The Kafka timestamp is converted using the local zone, so producer and consumer
                // clocks are assumed to agree.
                long millis = ChronoUnit.MILLIS.between(parsedDate, now);
                mapper.readValue(row._1, Person.class);
                stats.treatStats(millis);

                return millis;

            }, Encoders.bean(Long.class));

            // The memory sink with Append mode only collects the output; the continuous trigger
            // value is the checkpoint interval in milliseconds.
            query = json.writeStream().outputMode(OutputMode.Append()).format("memory").queryName("test").trigger(
                    Trigger.Continuous(SparkContinuousInterval, TimeUnit.MILLISECONDS)).start();

            query.awaitTermination();

        } catch (Exception e) {

            logger.error("Error " + e.getMessage());

            // Cleanup happens only on failure while the query is still active; a normal return
            // leaves the session open.
            if (query != null && query.isActive()) {
                query.stop();
                spark.close();
            }

        }

    }
}
