/*
 * Publishes the classpath JSON file to a Kafka topic in repeated passes until a configured total
 * is reached, timing each pass, after first trying to create the topic. Unlike the Person-based
 * variant, it reads the file as a JSON tree and sends each element's JsonNode directly from one
 * thread. No Person mapping happens and no in-flight limit is set. Each pass is logged, then the
 * producer metrics are printed through MetricsProducerReporter before the producer is closed.
 */
package fr.evbelix.kafkaLatency;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.evbelix.kafkaLatency.utils.Config;
import fr.evbelix.kafkaLatency.utils.MetricsProducerReporter;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.connect.json.JsonSerializer;
import org.apache.log4j.Logger;

import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;

public class AlimKafkaOptim {

    private static ClassLoader classLoader = AlimKafkaOptim.class.getClassLoader();
    private static final Logger logger = Logger.getLogger(AlimKafkaOptim.class);

    public static void main(String[] args) throws InterruptedException, IntrospectionException {

        StringBuilder stats = new StringBuilder();
        Properties props = new Properties();
        KafkaProducer producer = null;
        String brokers = Config.getProperty("bootstrap.servers");
        String topic = Config.getProperty("topic");
        String numPartitions = Config.getProperty("numPartitions");
        String replication = Config.getProperty("replication");
        // Parsed before any client is created; a missing or non-numeric value throws
        // NumberFormatException.
        int total = Integer.valueOf(Config.getProperty("stats.total"));

        props.put(BOOTSTRAP_SERVERS_CONFIG, brokers);

        // Create topic
        AdminClient adminClient = AdminClient.create(props);

        NewTopic newTopic =
                new NewTopic(
                        topic,
                        Integer.valueOf(numPartitions),
                        Integer.valueOf(replication).shortValue());

        CreateTopicsResult createTopicsResult = adminClient.createTopics(Collections.singleton(newTopic));

        try {
            // Blocks until topic creation finishes. Failures are unwrapped from ExecutionException
            // and only logged, so sending proceeds either way.
            createTopicsResult.all().get();

        } catch (ExecutionException e) {
            if (e.getCause() instanceof TopicExistsException) {
                logger.info("Topic already exists (delete manually to change settings) !!");
            } else if (e.getCause() instanceof TimeoutException) {
                logger.error("Timeout !!");
            } else {
                logger.error("Error !!" + e.getCause());
            }
        } finally {
            adminClient.close();
        }

        try {
            props.put(ProducerConfig.CLIENT_ID_CONFIG, "KafkaProducer");
            props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
            props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, JsonSerializer.class.getName());

            ObjectMapper mapper = new ObjectMapper();

            producer = new KafkaProducer<String, JsonNode>(props);

            File file = new File(classLoader.getResource("listPersons.json").getFile());

            long i = 0;
            // The whole file is parsed once. For a top-level array, iteration yields its elements
            // and size() counts them.
            JsonNode allNodes = mapper.readTree(file);

            // i rises per message, but the inner loop always completes its pass, so the total
            // rounds up to whole passes: 1000 elements and a total of 2500 give 3000 records. An
            // empty array leaves i at 0 and the loop does not end.
            while (i < total) {

                // A fresh iterator per pass restarts at the first element.
                Iterator<JsonNode> it = allNodes.iterator();
                LocalDateTime start = LocalDateTime.now();

                while (it.hasNext()) {

                    // The send is asynchronous and unkeyed, so the timing measures enqueueing
                    // rather than delivery. The node is handed as-is to the JsonSerializer set
                    // above.
                    producer.send(new ProducerRecord<String, JsonNode>(topic, it.next()));
                    i++;

                }

                LocalDateTime end = LocalDateTime.now();
                long millis = ChronoUnit.MILLIS.between(start, end);
                stats.append(allNodes.size()).append(" messages inserted in ").append(millis).append(" ms.").append(System.lineSeparator());

            }

        } catch (IOException e) {
            logger.error("Error IO" + e.getMessage());
        } finally {
            // Gives buffered records time to be sent before the stats and metrics are read.
            Thread.sleep(3000);
            logger.info(stats);
            if (producer != null) {
                MetricsProducerReporter metrics = new MetricsProducerReporter(producer);
                metrics.displayMetrics();
                // Closing waits for outstanding sends to complete.
                producer.close();
            }
        }

    }

}
