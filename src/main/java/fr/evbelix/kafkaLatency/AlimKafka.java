/*
 * Loads a JSON list of Person records from the classpath and publishes them to a Kafka topic again
 * and again until a configured message total is reached, recording how long each pass took. It
 * first tries to create the topic with the configured partition and replication counts, and treats
 * an existing topic as normal. The same Properties object then goes on to configure the producer,
 * so the bootstrap servers setting is shared by both clients. At the end it waits, logs the
 * per-pass timings and prints producer metrics through MetricsProducerReporter before closing the
 * producer.
 */
package fr.evbelix.kafkaLatency;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.evbelix.kafkaLatency.model.Person;
import fr.evbelix.kafkaLatency.utils.Config;
import fr.evbelix.kafkaLatency.utils.MetricsProducerReporter;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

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
import static org.apache.kafka.clients.producer.ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION;

public class AlimKafka {

    private static ClassLoader classLoader = AlimKafka.class.getClassLoader();
    private static final Logger logger = Logger.getLogger(AlimKafka.class);

    public static void main(String[] args) throws InterruptedException, IntrospectionException {

        StringBuilder stats = new StringBuilder();
        Properties props = new Properties();
        KafkaProducer producer = null;
        String brokers = Config.getProperty("bootstrap.servers");
        String topic = Config.getProperty("topic");
        String numPartitions = Config.getProperty("numPartitions");
        String replication = Config.getProperty("replication");
        // Integer.valueOf throws NumberFormatException if the property is missing or not numeric,
        // before any client is created.
        int total = Integer.valueOf(Config.getProperty("stats.total"));

        props.put(BOOTSTRAP_SERVERS_CONFIG, brokers);

        // Create topic
        AdminClient adminClient = AdminClient.create(props);

        NewTopic newTopic =
                new NewTopic(
                        topic,
                        Integer.valueOf(numPartitions),
                        Integer.valueOf(replication).shortValue());

        // createTopics is asynchronous; the get() below blocks until the broker answers or the
        // request fails.
        CreateTopicsResult createTopicsResult = adminClient.createTopics(Collections.singleton(newTopic));

        try {
            createTopicsResult.all().get();

        } catch (ExecutionException e) {
            // ExecutionException wraps the broker-side cause, so the branch tests getCause().
            // Every branch only logs, so the producer step runs even when topic creation failed,
            // and an existing topic keeps its old partition and replication settings.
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
            // These producer settings are added to the Properties that already hold the bootstrap
            // servers used by the admin client.
            props.put(ProducerConfig.CLIENT_ID_CONFIG, "KafkaProducer");
            props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
            props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, JsonSerializer.class.getName());
            // Allows up to four unacknowledged requests per broker connection.
            props.put(MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, 4);

            ObjectMapper mapper = new ObjectMapper();

            producer = new KafkaProducer<String, JsonNode>(props);

            List<Person> persons = null;

            // getResource returns null when the file is absent, and the resulting
            // NullPointerException is not caught by the IOException handler, though the finally
            // block still runs.
            File file = new File(classLoader.getResource("listPersons.json").getFile());

            long i = 0;

            // Read once and reused for every pass.
            persons = mapper.readValue(file, new TypeReference<List<Person>>() {});

            // i grows by a whole pass at a time, so the total is rounded up to full passes: with
            // 1000 persons and stats.total 2500, three passes run and 3000 records are sent. With
            // an empty list, i stays 0 and the loop keeps going while total is positive.
            while (i < total) {

                LocalDateTime start = LocalDateTime.now();
                // producer is reassigned earlier and so is not effectively final; the lambda needs
                // this final copy.
                final KafkaProducer producer1 = producer;

                // send() is asynchronous, so the timing covers enqueueing only, not broker
                // acknowledgement; collecting visits every element and so runs the map, where
                // count() on this sized stream would skip it.
                long size = persons.parallelStream().map(person -> {

                    try {
                        // Records carry no key, so the producer's partitioner chooses the
                        // partition. KafkaProducer is thread-safe, which lets the parallel
                        // stream's threads share this one instance.
                        producer1.send(new ProducerRecord<String, JsonNode>(topic, mapper.valueToTree(person)));
                    } catch (Exception e1) {
                        // A failed send is logged, but the element is still counted below.
                        logger.error("Error IO" + e1.getMessage());
                    }
                    // counting() counts null elements too, so size always equals persons.size().
                    return null;

                }).collect(Collectors.counting());

                i += size;

                LocalDateTime end = LocalDateTime.now();
                // Wall-clock difference at millisecond resolution, covering only the enqueueing of
                // one pass.
                long millis = ChronoUnit.MILLIS.between(start, end);
                stats.append(persons.size()).append(" messages inserted in ").append(millis).append(" ms.").append(System.lineSeparator());

            }

        } catch (IOException e) {
            // Only IOException is handled here; other exceptions leave main after the finally
            // block has run.
            logger.error("Error IO" + e.getMessage());
        } finally {
            // Gives in-flight batches time to be delivered before the metrics are read; producer
            // is still null here if construction failed, and then has no metrics to show.
            Thread.sleep(5000);
            logger.info(stats);
            if (producer != null) {
                MetricsProducerReporter metrics = new MetricsProducerReporter(producer);
                metrics.displayMetrics();
                // close() waits for previously sent records to complete before releasing the
                // producer.
                producer.close();
            }
        }

    }

}
