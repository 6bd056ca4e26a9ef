/*
 * JUnit tests that run the AlimKafka producer in the same JVM as one consumer program, calling
 * each through its main method. In sparkTest the producer runs on a background thread after a
 * delay while KafkaSpark runs on the test thread, so the test lasts as long as KafkaSpark.main
 * blocks. The other tests start the consumer in the background, wait a few seconds so it is
 * subscribed before records arrive, run the producer on the test thread, then interrupt the
 * consumer and wait for it.
 */
import fr.evbelix.kafkaLatency.AlimKafka;
import fr.evbelix.kafkaLatency.streaming.KafkaContinuousSpark;
import fr.evbelix.kafkaLatency.streaming.KafkaFlink;
import fr.evbelix.kafkaLatency.streaming.KafkaSpark;
import fr.evbelix.kafkaLatency.streaming.KafkaStreaming;
import fr.evbelix.kafkaLatency.streaming.KafkaStructuredSpark;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class LatencyTest {

    @Test
    public void sparkTest() {

        try {

            // This executor is neither kept nor shut down. Producer exceptions are only printed
            // and do not fail the test.
            Executors.newSingleThreadExecutor().submit(() -> {
                        try {
                            // Lets KafkaSpark subscribe first; records produced before that may be
                            // skipped under its latest offset reset.
                            Thread.sleep(5000);
                            AlimKafka.main(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
            // Blocks in awaitTermination. KafkaSpark.main catches Exception itself, so its
            // failures are logged rather than reaching Assert.fail.
            KafkaSpark.main(null);

        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }

    }

    @Test
    public void sparkContinuousTest() {

        try {

            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The Future is kept so that consumer.get() below rethrows any consumer exception as
            // an ExecutionException.
            Future<?> consumer = executor.submit(() -> {

                        KafkaContinuousSpark.main(null);
                    }

            );
            // Gives the consumer time to start before the producer begins.
            Thread.sleep(8000);
            // Returns only after all passes, the producer's post-send wait, the metrics output and
            // close().
            AlimKafka.main(null);
            // Interrupts the consumer and waits until it has stopped, so that it does not run on
            // into the next test; a consumer that threw fails the test.
            executor.shutdownNow();
            // The boolean result is ignored. If the consumer has not stopped within a minute,
            // consumer.get() keeps blocking until it does.
            executor.awaitTermination(1, TimeUnit.MINUTES);
            consumer.get();

        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }

    }

    @Test
    public void sparkStructuredTest() {

        try {

            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<?> consumer = executor.submit(() -> {

                        KafkaStructuredSpark.main(null);
                    }
            );
            Thread.sleep(8000);
            AlimKafka.main(null);
            executor.shutdownNow();
            executor.awaitTermination(1, TimeUnit.MINUTES);
            consumer.get();

        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }

    }

    @Test
    public void flinkTest() {

        try {

            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<?> consumer = executor.submit(() -> {

                        KafkaFlink.main(null);

                    }
            );
            // A shorter start-up wait than the Spark consumer tests before producing.
            Thread.sleep(5000);
            AlimKafka.main(null);
            executor.shutdownNow();
            executor.awaitTermination(1, TimeUnit.MINUTES);
            consumer.get();

        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }

    }

    @Test
    public void kafkaStreamsTest() {

        try {

            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<?> consumer = executor.submit(() -> {

                        KafkaStreaming.main(null);

                    }
            );
            Thread.sleep(5000);
            AlimKafka.main(null);
            executor.shutdownNow();
            executor.awaitTermination(1, TimeUnit.MINUTES);
            consumer.get();

        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }

    }

}
