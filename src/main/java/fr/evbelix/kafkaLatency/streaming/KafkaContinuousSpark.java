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

//Main class to test with Spark Structured streaming in Continous mode
/**
 * Structured Streaming in continuous-trigger mode; latency is the time from the Kafka record
 * timestamp to processing by the map.
 */
public class KafkaContinuousSpark implements Serializable {
    //Jackson for Json ser/deserialization
    private static ObjectMapper mapper = new ObjectMapper();
    //Logger
    private static final Logger logger = Logger.getLogger(KafkaContinuousSpark.class);

    public static void main(String[] args) {
        StreamingQuery query = null;
        SparkSession spark = null;
        try {
            //Get properties from config.properties
            String brokers = Config.getProperty("bootstrap.servers");
            String topic = Config.getProperty("topic");
            // Milliseconds between continuous-mode checkpoints, not a batch interval.
            Integer sparkContinuousInterval=Config.getIntProperty("spark.continuous.interval");
            Integer maxPollRecords = Config.getIntProperty("max.poll.records");//Number of records to collect before compute
            Integer numPartitions=Config.getIntProperty("numPartitions");//Number of partitions

            // Built on the driver and captured by the map lambda, so each executor task works on a
            // deserialized copy; the counters it fills are static, so they are per JVM, which in
            // local mode is the single driver JVM.
            UtilStats stats=new UtilStats("KafkaContinuousSpark");


            //Initialize Spark Streaming context in local mode to use all cores
            SparkConf sparkConf = new SparkConf().setMaster("local[*]")
                    .set("spark.streaming.stopGracefullyOnShutdown", "true")
                    .set("spark.ui.showConsoleProgress", "false")
                    .set("spark.eventLog.enabled", "false")
                    .set("spark.streaming.backpressure.enabled", "true")
                    .setAppName("kafkaContinuous");

            SparkContext sc = new SparkContext(sparkConf);

            spark = new SparkSession(sc);

            //Test Spark streaming from Kafka
            // "latest" means only records produced after the query starts are measured.
            Dataset<Tuple2<String, Timestamp>> source = spark.readStream().format("kafka")
                    .option("kafka.bootstrap.servers", brokers)
                    .option("subscribe", topic).option("kafka.max.poll.records", maxPollRecords)
                    .option("startingOffsets", "latest")
                    .load()
                    .select("value", "timestamp")//get data and timestamp
                    .as(Encoders.tuple(Encoders.STRING(), Encoders.TIMESTAMP()));//put data and timestamp in a tuple

            //Map input streams and calculate latency
            Dataset<Person> ds = source.map((MapFunction<Tuple2<String, Timestamp>, Person>) t -> {
                // The latency is taken before the JSON is parsed, so parsing time is not counted;
                // both times are local wall-clock values, so the result is only meaningful if
                // producer and consumer clocks agree.
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime parsedDate = t._2.toLocalDateTime();
                // A record written 250 ms before it is mapped gives millis = 250; clock skew can
                // make this negative.
                long millis = ChronoUnit.MILLIS.between(parsedDate, now);//Calculate the time between producing dans consuming record
                Person p = mapper.readValue(t._1, Person.class);
                stats.treatStats(millis);
                return p;

            }, Encoders.bean(Person.class));

            //Continuous mode consumes and produces data as soon as records are there
            // The memory sink with Append mode only collects the output; the continuous trigger
            // value is the checkpoint interval in milliseconds.
            query = ds.writeStream().outputMode(OutputMode.Append())
                    .format("memory")
                    .queryName("test")
                    .trigger(Trigger.Continuous(sparkContinuousInterval, TimeUnit.MILLISECONDS))
                    .start();


            // Blocks until the query stops or fails; only a failure reaches the catch below.
            query.awaitTermination();
        } catch (Exception e) {
            logger.error("Error " + e.getMessage());
            // The query is stopped if it is still active, and the session whenever it was created.
            if (query != null && query.isActive()) {
                query.stop();
            }
            if (spark != null) {
                spark.stop();
            }
        }
    }


}
