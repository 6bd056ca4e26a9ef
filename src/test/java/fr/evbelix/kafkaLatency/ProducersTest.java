/*
 * Runs each producer against the broker and reads back what it added to the topic.
 * assertSendsPersons notes the clock before the producer runs, then starts each partition at the
 * first record stamped at or after that moment, so records left by earlier runs are not counted.
 * The second test creates the topic first and checks that AlimKafkaOptim logs that it exists and
 * still sends.
 */
package fr.evbelix.kafkaLatency;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.evbelix.kafkaLatency.model.Person;
import fr.evbelix.kafkaLatency.utils.Config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

//Needs the broker of stubs/kafka
public class ProducersTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void alimKafkaSendsAtLeastTotalPersons() throws Exception {
        assertSendsPersons(() -> AlimKafka.main(null));
    }

    @Test
    public void alimKafkaOptimStillSendsWhenTheTopicExists() throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", Config.getProperty("bootstrap.servers"));
        try (AdminClient admin = AdminClient.create(props)) {
            // Replication factor 1; any exception, such as one for a topic that is already there,
            // is swallowed so the test goes on.
            admin.createTopics(Collections.singleton(new NewTopic(Config.getProperty("topic"), Config.getIntProperty("numPartitions"), (short) 1))).all().get();
        } catch (Exception alreadyThere) {
        }
        // Started before the producer runs, so its message is captured.
        LogCapture log = LogCapture.start();
        assertSendsPersons(() -> AlimKafkaOptim.main(null));
        assertNotNull(log.find("Topic already exists (delete manually to change settings) !!"));
    }

    /**
     * Like Runnable, but run may throw a checked exception, which then fails the test.
     */
    interface Run {
        void run() throws Exception;
    }

    //At least stats.total records are added to the topic, and each reads back as a Person
    private void assertSendsPersons(Run producer) throws Exception {
        long start = System.currentTimeMillis();
        producer.run();
        Properties props = new Properties();
        props.put("bootstrap.servers", Config.getProperty("bootstrap.servers"));
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        // No group id is set, so partitions are assigned by hand below rather than subscribed.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            List<TopicPartition> partitions = consumer.partitionsFor(Config.getProperty("topic")).stream()
                    .map(p -> new TopicPartition(p.topic(), p.partition())).collect(Collectors.toList());
            consumer.assign(partitions);
            Map<TopicPartition, Long> end = consumer.endOffsets(partitions);
            // A null from offsetsForTimes means no record is stamped at or after start, so that
            // partition starts at its end and adds nothing.
            consumer.offsetsForTimes(partitions.stream().collect(Collectors.toMap(p -> p, p -> start)))
                    .forEach((p, o) -> consumer.seek(p, o == null ? end.get(p) : o.offset()));
            long count = 0;
            // Stops once every partition reaches the end offset read before polling; records added
            // later are not needed.
            while (partitions.stream().anyMatch(p -> consumer.position(p) < end.get(p))) {
                for (ConsumerRecord<String, String> record : consumer.poll(1000)) {
                    assertNotNull(mapper.readValue(record.value(), Person.class).getFirstName());
                    count++;
                }
            }
            // E.g. with stats.total=1000, 1000 or more records pass; the message shows the count.
            assertTrue(count + " records", count >= Config.getIntProperty("stats.total"));
        }
    }

}
