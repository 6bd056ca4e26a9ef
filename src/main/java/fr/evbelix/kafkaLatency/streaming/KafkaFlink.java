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

import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.common.serialization.SimpleStringSchema;
import org.apache.flink.streaming.api.TimeCharacteristic;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.AssignerWithPunctuatedWatermarks;
import org.apache.flink.streaming.api.watermark.Watermark;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaConsumer010;
import org.apache.log4j.Logger;

//Main class to test with Flink
public class KafkaFlink {
    private static final Logger logger = Logger.getLogger(KafkaFlink.class);

    //Jackson for Json ser/deserialization
    static ObjectMapper mapper = new ObjectMapper();

    /**
     * Used only for its side effect of recording latency per record; the timestamp it returns is
     * left unchanged.
     */
    public static class TimestampsFetcher implements AssignerWithPunctuatedWatermarks<String> {
        UtilStats stats = new UtilStats("KafkaFlink");

        @Override
        //Timestamp extractor
        //Must implement 'AssignerWithPunctuatedWatermarks' to get Kafka timestamps
        //Get timestamp from Kafka when consuming records
        public long extractTimestamp(String element, long previousElementTimestamp) {
            //convert timestamp to LocalDate time
            // previousElementTimestamp holds the Kafka record timestamp in epoch milliseconds and
            // is read in the JVM's default zone.
            LocalDateTime parsedDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(previousElementTimestamp), TimeZone.getDefault().toZoneId());
            // Kafka's millisecond timestamp is converted with the default time zone so it can be
            // compared with this local wall-clock time; the difference is the consume latency in
            // milliseconds.
            LocalDateTime now = LocalDateTime.now();
            //Calculate time passed between consumer and producer
            Long millis = ChronoUnit.MILLIS.between(parsedDate, now);
            //Send the latency to stats
            stats.treatStats(millis);
            // Returning the Kafka timestamp keeps event time equal to the record's Kafka time.
            return previousElementTimestamp;
        }

        @Override
        public Watermark checkAndGetNextWatermark(String element, long timestamp) {
            // A watermark is emitted for every record, so event time advances with each element.
            return new Watermark(timestamp);

        }
    }


    /**
     * Exceptions are only logged; the job does not retry.
     */
    public static void main(String[] args) {
        try {
            //Get properties from config.properties
            String brokers = Config.getProperty("bootstrap.servers");
            String topic = Config.getProperty("topic");
            // Read here and applied to both the source and the map operator.
            Integer numPartitions = Config.getIntProperty("numPartitions");//Parallelism of source and map

            final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

            //Use event time
            env.setStreamTimeCharacteristic(TimeCharacteristic.EventTime);

            // checkpoint every 150 milliseconds, which also drives offset commits for the Flink
            // Kafka consumer.
            env.enableCheckpointing(150);

            Properties properties = new Properties();
            properties.setProperty("bootstrap.servers", brokers);
            // With no committed offsets for group "Flink", only records produced after start are
            // read, so the latency does not include a backlog.
            properties.setProperty("auto.offset.reset", "latest");
            properties.setProperty("group.id", "Flink");
            properties.setProperty("client.id", "flink");

            // Test Flink streaming from Kafka
            FlinkKafkaConsumer010<String> myConsumer = new FlinkKafkaConsumer010<>(topic, new SimpleStringSchema(), properties);

            //Get data from Kafka
            // The source parallelism equals the partition count, so each subtask reads one
            // partition.
            DataStream<String> input = env.addSource(myConsumer).setParallelism(numPartitions);

            //TimestampsFetcher to extract timestamp from Kafka
            // The assigner is set on the consumer rather than the stream, so timestamps are taken
            // per Kafka partition.
            myConsumer.assignTimestampsAndWatermarks(new TimestampsFetcher());

            //Map data from Json to Person object
            final DataStream<Person> dataStream = input.map((MapFunction<String, Person>) value -> mapper.readValue(value, Person.class)).setParallelism(numPartitions);
            //Create a window to agregate data before computing in batch
            //Count window of 1000 records
            dataStream.countWindowAll(1000);

            // Blocks while the streaming job runs.
            env.execute("Flink Streaming Kafka");

        } catch (Exception e) {
            logger.error("Error " + e.getMessage());
        }
    }

}
