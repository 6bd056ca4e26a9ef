/*
 * Runs a Kafka Streams job that measures end-to-end latency. The registered timestamp extractor
 * sees every consumed record, computes the milliseconds between the record's timestamp and the
 * local clock, and feeds that figure to UtilStats. main reads brokers, topic and thread count from
 * Config, then builds a topology that parses each value as Person JSON and starts the streams.
 */
package fr.evbelix.kafkaLatency.streaming;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.evbelix.kafkaLatency.model.Person;
import fr.evbelix.kafkaLatency.utils.Config;
import fr.evbelix.kafkaLatency.utils.UtilStats;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.KStreamBuilder;
import org.apache.kafka.streams.kstream.Predicate;
import org.apache.kafka.streams.processor.TimestampExtractor;
import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class KafkaStreaming {

    static ObjectMapper mapper = new ObjectMapper();

    private final static Logger logger = Logger.getLogger(KafkaStreaming.class);

    public static class MyTimestampExtractor implements TimestampExtractor {

        /**
         * Latency samples accumulate in this per-instance stats object.
         */
        UtilStats stats = new UtilStats("KafkaStreaming");

        @Override
        public long extract(ConsumerRecord<Object, Object> consumerRecord, long previousTimestamp) {
            LocalDateTime parsedDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(consumerRecord.timestamp()),
                    TimeZone.getDefault().toZoneId());
            LocalDateTime now = LocalDateTime.now();
            // Both ends are in the default zone, so a record stamped 250 ms before now yields 250;
            // a producer clock ahead of this host gives a negative value.
            long millis = ChronoUnit.MILLIS.between(parsedDate, now);
            stats.treatStats(millis);
            // Returning the record's own timestamp leaves event time unchanged; the extractor only
            // observes.
            return consumerRecord.timestamp();
        }

    }

    public static void main(String[] args) {

        try {

            // Parameters from config file
            String brokers = Config.getProperty("bootstrap.servers");
            String topic = Config.getProperty("topic");
            String numPartitions = Config.getProperty("numPartitions");

            Properties props = new Properties();
            props.put("application.id", "kafka stream");
            props.put("bootstrap.servers", brokers);
            props.put("default.key.serde", Serdes.String().getClass().getName());
            props.put("default.value.serde", Serdes.String().getClass().getName());
            // With "latest", a group without committed offsets starts at new records, so old
            // backlog does not skew the latency figures.
            props.put("auto.offset.reset", "latest");
            props.put("default.timestamp.extractor", MyTimestampExtractor.class);
            // One stream thread per partition, taken from config as a string.
            props.put("num.stream.threads", numPartitions);

            final KStreamBuilder builder = new KStreamBuilder();

            final KStream<String, String> lines = builder.stream(Serdes.String(), Serdes.String(), topic);

            lines.filter(new Predicate<String, String>() {
                @Override public boolean test(String key, String value) {
                    try {
                        mapper.readValue(value, Person.class);
                    } catch (IOException e) {
                        logger.error("Error " + e.getMessage());
                    }
                    // The predicate returns false for every record, so print receives nothing;
                    // parsing only logs malformed JSON.
                    return false;
                }
            }
            ).print();

            KafkaStreams streams = new KafkaStreams(builder, props);
            streams.start();

        } catch (Exception e) {
            logger.error("Error " + e.getMessage());
        }
    }
}
