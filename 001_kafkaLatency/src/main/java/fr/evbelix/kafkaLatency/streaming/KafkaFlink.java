package fr.evbelix.kafkaLatency.streaming;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.evbelix.kafkaLatency.model.Person;
import fr.evbelix.kafkaLatency.utils.Config;
import fr.evbelix.kafkaLatency.utils.UtilStats;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.flink.api.common.serialization.SimpleStringSchema;
import org.apache.flink.streaming.api.TimeCharacteristic;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.AssignerWithPunctuatedWatermarks;
import org.apache.flink.streaming.api.watermark.Watermark;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaConsumer010;
import org.apache.log4j.Logger;

public class KafkaFlink {

    private static final Logger logger = Logger.getLogger(KafkaFlink.class);

    /**
     * Uses the timestamp assigner as a hook to record latency for each record, since it is called
     * with the Kafka record timestamp.
     */
    public static class TimestampsFetcher implements AssignerWithPunctuatedWatermarks<String> {

        UtilStats stats = new UtilStats();

        @Override
        public long extractTimestamp(
                String element, long previousElementTimestamp) {

            // previousElementTimestamp holds the Kafka record timestamp in epoch milliseconds and
            // is read in the JVM's default zone.
            LocalDateTime parsedDate = LocalDateTime.ofInstant(Instant.ofEpochMilli((previousElementTimestamp)),
                    TimeZone.getDefault().toZoneId());

            LocalDateTime now = LocalDateTime.now();
            Long millis = ChronoUnit.MILLIS.between(parsedDate, now);

            stats.treatStats(millis);

            // The timestamp is returned unchanged, so event time equals the Kafka timestamp.
            return previousElementTimestamp;
        }

        @Override
        public Watermark checkAndGetNextWatermark(String consumerRecord, long l) {
            // A watermark is emitted after every record, at that record's timestamp.
            return new Watermark(l);
        }

    }

    public static void main(String[] args) {

        try {

            String brokers = Config.getProperty("bootstrap.servers");
            String topic = Config.getProperty("topic");
            Integer numPartitions = Config.getIntProperty("numPartitions");

            StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
            env.setStreamTimeCharacteristic(TimeCharacteristic.EventTime);
            // Checkpoints every 100 ms, which also drives offset commits for the Flink Kafka
            // consumer.
            env.enableCheckpointing(100);

            Properties properties = new Properties();
            properties.setProperty("bootstrap.servers", brokers);
            properties.setProperty("auto.offset.reset", "latest");
            properties.setProperty("client.id", "flink");

            FlinkKafkaConsumer010<String> myConsumer = new FlinkKafkaConsumer010<>(topic,
                    new SimpleStringSchema(), properties);

            // The source parallelism equals the partition count, so each subtask reads one
            // partition.
            DataStream<String> input = env.addSource(myConsumer).setParallelism(numPartitions);

            // The assigner is set on the consumer rather than the stream, so timestamps are taken
            // per Kafka partition.
            myConsumer.assignTimestampsAndWatermarks(new TimestampsFetcher());

            input.map(record -> {

                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(record, Person.class);
            }).setParallelism(numPartitions).countWindowAll(1000);

            env.execute("Flink Streaming Kafka");

        } catch (Exception e) {
            logger.error("Error " + e.getMessage());

        }

    }

}
