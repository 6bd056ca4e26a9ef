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

//Main class to test with Spark Structured streaming
public class KafkaStructuredSpark {
    //Jackson for Json ser/deserialization
    private static ObjectMapper mapper = new ObjectMapper();
    //Logger
    private static final Logger logger = Logger.getLogger(KafkaStructuredSpark.class);

    /**
     * Same latency measure as the continuous variant, but with micro-batches started at a fixed
     * processing-time interval.
     */
    public static void main(String[] args) {
        StreamingQuery query = null;
        SparkSession spark = null;
        try {
            //Get properties from config.properties
            String brokers = Config.getProperty("bootstrap.servers");
            String topic = Config.getProperty("topic");
            Integer maxPollRecords = Config.getIntProperty("max.poll.records");//Number of records to collect before compute
            // Interval in milliseconds between micro-batch triggers.
            Integer interval=Config.getIntProperty("spark.structured.interval");
            //Calculate stats
            UtilStats stats=new UtilStats("KafkaStructuredSpark");

            //Initialize Spark Streaming context in local mode to use all cores
            SparkConf sparkConf = new SparkConf().setMaster("local[*]").set("spark.streaming.stopGracefullyOnShutdown", "true")
                    .set("spark.ui.showConsoleProgress", "false")
                    .set("spark.eventLog.enabled", "false").set("spark.streaming.backpressure.enabled", "true")
                    .setAppName("kafkaStructured");
            // The session is built directly on a new SparkContext instead of through
            // SparkSession.builder.
            spark = new SparkSession(new SparkContext(sparkConf));

            //Test Spark streaming from Kafka
            // Only the Kafka value and its broker timestamp are kept, typed as a (String,
            // Timestamp) pair for the latency map below.
            Dataset<Tuple2<String, Timestamp>> source = spark.readStream().format("kafka")
                    .option("kafka.bootstrap.servers", brokers)
                    .option("subscribe", topic).option("kafka.max.poll.records", maxPollRecords)
                    .option("startingOffsets", "latest")
                    .load()
                    .select("value", "timestamp")//get data and timestamp
                    .as(Encoders.tuple(Encoders.STRING(), Encoders.TIMESTAMP()));//put data and timestamp in a tuple

            //Get data from the tuple and deserialize json string to Person object
            Dataset<Person> json = source.map((MapFunction<Tuple2<String, Timestamp>, Person>) t -> {
                // Latency is taken before JSON parsing, from the Kafka record timestamp to local
                // now; for example, a timestamp of 12:00:00.100 and a current time of 12:00:00.350
                // give 250.
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime parsedDate = t._2.toLocalDateTime();
                long millis = ChronoUnit.MILLIS.between(parsedDate, now);//Calculate the time between producing dans consuming record
                // A value that is not a Person JSON throws here, which fails the query and
                // lands in the catch below.
                Person p=mapper.readValue(t._1, Person.class);
                // stats is a per-JVM static collector; with local[*] all tasks share the
                // driver JVM, so samples are aggregated together.
                stats.treatStats(millis);
                return p;
            }, Encoders.bean(Person.class));

            //Structured Spark can either produce and consume records as soon as they are available or at interval
            // The memory sink with Append keeps parsed rows in an in-memory table named
            // "structured"; output is not otherwise used.
            query = json.writeStream().outputMode(OutputMode.Append())
                    .format("memory")
                    .queryName("structured")
                    .trigger(Trigger.ProcessingTime(interval, TimeUnit.MILLISECONDS))//At interval
                    .start();


            // Blocks until the query ends; only an exception reaches the cleanup below.
            query.awaitTermination();
        } catch (Exception e) {
            logger.error("Error " + e.getMessage());
            // The query is stopped if it is still active, and the session whenever it was created.
            if (query != null && query.isActive()) {
                query.stop();
            }
            if (spark != null) {
                spark.close();
            }
        }
    }


}
