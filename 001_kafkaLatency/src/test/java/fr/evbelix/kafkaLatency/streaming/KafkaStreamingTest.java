package fr.evbelix.kafkaLatency.streaming;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
        Properties props = new Properties();
        props.put("bootstrap.servers", Config.getProperty("bootstrap.servers"));
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        LogCapture log = LogCapture.start();
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            String topic = Config.getProperty("topic");
            // Each round starts with a value that is not JSON, then AlimKafka's persons follow it
            String line = log.firstStatsLine(() -> KafkaStreaming.main(null), "KafkaStreaming",
                    () -> producer.send(new ProducerRecord<>(topic, "not a person")));
            assertTrue(line, line.contains("count=100,"));
            // The job may have joined after the first bad value (offset reset "latest"): send more
            for (int i = 0; i < 30 && log.find("Error Unrecognized token 'not'") == null; i++) {
                producer.send(new ProducerRecord<>(topic, "not a person"));
                Thread.sleep(1000);
            }
        }
        assertNotNull(log.find("Error Unrecognized token 'not'"));
    }

}
