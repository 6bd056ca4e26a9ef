package fr.evbelix.kafkaLatency.streaming;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fr.evbelix.kafkaLatency.AlimKafka;
import fr.evbelix.kafkaLatency.LogCapture;
import fr.evbelix.kafkaLatency.utils.Config;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Test;

//Needs the broker of stubs/kafka; a JVM of its own (surefire reuseForks=false)
public class KafkaStreamingTest {

    @Test
    public void logsLatencyStatisticsAndGoesOnAfterAValueThatIsNotAPerson() throws Exception {
        LogCapture log = LogCapture.start();
        String line = log.firstStatsLine(() -> KafkaStreaming.main(null), "KafkaStreaming");
        assertTrue(line, line.contains("count=100,"));

        // The job reads now: a value that is not JSON is logged as an error, and the persons
        // sent after it still give statistics
        Properties props = new Properties();
        props.put("bootstrap.servers", Config.getProperty("bootstrap.servers"));
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            // Sent without a key; closing the producer waits for the send before the loop below.
            producer.send(new ProducerRecord<>(Config.getProperty("topic"), "not a person"));
        }
        long deadline = System.currentTimeMillis() + 60_000;
        while (statsAfterError(log) == null && System.currentTimeMillis() < deadline) {
            // Persons are sent until a Stats line follows the error; earlier samples in the step
            // buffer may already count toward it.
            AlimKafka.main(null);
        }
        assertNotNull(statsAfterError(log));
    }

    //The first statistics line logged after the parse error, or null
    private static String statsAfterError(LogCapture log) {
        // Matches the job's error line for the value sent above; Jackson's message for it starts
        // with "Unrecognized token 'not'".
        String error = log.find("Error Unrecognized token 'not'");
        synchronized (log.messages) {
            // Captured messages are never null, so indexOf(null) gives -1 while no error has been
            // logged yet.
            int at = log.messages.indexOf(error);
            // Searches only from the error onward, so a Stats line logged before it does not
            // count.
            return at < 0 ? null : log.messages.subList(at, log.messages.size()).stream()
                    .filter(m -> m.contains("Stats (KafkaStreaming)")).findFirst().orElse(null);
        }
    }

}
