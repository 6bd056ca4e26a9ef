package fr.evbelix.kafkaLatency.streaming;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.evbelix.kafkaLatency.model.Person;
import fr.evbelix.kafkaLatency.utils.Config;
import fr.evbelix.kafkaLatency.utils.UtilStats;

import java.io.Serializable;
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

@SuppressWarnings("unchecked")
public class KafkaStructuredSpark {

    private static ObjectMapper mapper = new ObjectMapper();
    private final static Logger logger = Logger.getLogger(KafkaStructuredSpark.class);

    public static void main(String[] args) {

        // Parameters from config file
        StreamingQuery query = null;
        SparkSession spark = null;
        try {
            String brokers = Config.getProperty("bootstrap.servers");
            String topic = Config.getProperty("topic");
            Integer maxPollRecords = Config.getIntProperty("max.poll.records");
            Integer interval = Config.getIntProperty("spark.structured.interval");

            UtilStats stats = new UtilStats();

            // Init spark con config and context
            SparkConf sparkConf = new SparkConf().setMaster("local[*]")
                    .set("spark.streaming.stopGracefullyOnShutdown", "true")
                    .set("spark.ui.showConsoleProgress", "false")
                    .set("spark.eventLog.enabled", "false").set("spark.streaming.backpressure.enabled", "true")
                    .setAppName("kafkaStructured");

            spark = new SparkSession(new SparkContext(sparkConf));

            // Only the Kafka value and its broker timestamp are kept, typed as a (String,
            // Timestamp) pair for the latency map below.
            Dataset<Tuple2<String, Timestamp>> line = spark.readStream().format("kafka")
                    .option("kafka.bootstrap.servers", brokers)
                    .option("subscribe", topic)
                    .option("max.poll.records", maxPollRecords)
                    .option("startingOffsets", "latest")
                    .load()
                    .select("value", "timestamp")
                    .as(Encoders.tuple(Encoders.STRING(), Encoders.TIMESTAMP()));

            // The intersection cast makes the lambda Serializable so Spark can ship it to
            // executors.
            Dataset<Person> json = line.map((MapFunction<Tuple2<String, Timestamp>, Person> & Serializable)
                    row -> {
                        LocalDateTime now = LocalDateTime.now();
                        LocalDateTime parsedDate = row._2.toLocalDateTime();
                        // Latency is taken before parsing, so JSON parse time is excluded; a
                        // record stamped 250 ms before this line gives 250.
                        long millis = ChronoUnit.MILLIS.between(parsedDate, now);
                        // A value that is not a Person JSON throws here, which fails the query and
                        // lands in the catch below.
                        Person p = mapper.readValue(row._1, Person.class);
                        // stats is a per-JVM static collector; with local[*] all tasks share the
                        // driver JVM, so samples are aggregated together.
                        stats.treatStats(millis);
                        return p;
                    }, Encoders.bean(Person.class));

            // The memory sink with Append keeps parsed rows in an in-memory table named "test";
            // output is not otherwise used.
            query = json.writeStream()
                    .outputMode(OutputMode.Append())
                    .format("memory")
                    .queryName("test")
                    .trigger(Trigger.ProcessingTime(interval, TimeUnit.MILLISECONDS))
                    .start();

            // Blocks until the query stops or fails.
            query.awaitTermination();

        } catch (Exception e) {
            logger.error("Error " + e.getMessage());
            // Cleanup runs only if the query is still active; a failure before start leaves the
            // session open.
            if (query != null && query.isActive()) {
                query.stop();
                spark.close();
            }
        }
    }
}
