package fr.evbelix.kafkaLatency.streaming;

import static org.junit.Assert.assertTrue;

import fr.evbelix.kafkaLatency.LogCapture;

import org.junit.Test;

//Needs the broker of stubs/kafka; a JVM of its own (surefire reuseForks=false)
public class KafkaSparkTest {

    @Test
    public void logsLatencyStatisticsOfWhatAlimKafkaSends() throws Exception {
        String line = LogCapture.start().firstStatsLine(() -> KafkaSpark.main(null), "KafkaSpark");
        // Expects a full step window of 100; the comma excludes count=1000.
        assertTrue(line, line.contains("count=100,"));
    }

}
