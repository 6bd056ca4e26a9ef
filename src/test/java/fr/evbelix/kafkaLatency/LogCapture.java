package fr.evbelix.kafkaLatency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

//Test helper: keeps every log4j message of this JVM, and runs a consumer job beside AlimKafka
public class LogCapture extends AppenderSkeleton {

    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Adds an appender to the root logger that nothing here removes, so each call captures for the
     * rest of the JVM.
     */
    public static LogCapture start() {
        LogCapture capture = new LogCapture();
        Logger.getRootLogger().addAppender(capture);
        return capture;
    }

    //The first message that contains text, or null
    public String find(String text) {
        // Streaming a synchronized list needs its lock, unlike add.
        synchronized (messages) {
            return messages.stream().filter(m -> m.contains(text)).findFirst().orElse(null);
        }
    }

    /**
     * Runs AlimKafka once, so that the topic exists with its partitions as on a user's first run,
     * then starts the consumer job on its own thread, as LatencyTest does, and runs AlimKafka
     * again until the job logs its first statistics line or two minutes pass.
     */
    public String firstStatsLine(Runnable job, String bench) throws Exception {
        AlimKafka.main(null);
        Thread thread = new Thread(job);
        // Daemon, so a job that never returns does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        long deadline = System.currentTimeMillis() + 120_000;
        // Each pass sends a full AlimKafka batch with no pause between passes.
        while (find("Stats (" + bench + ")") == null && System.currentTimeMillis() < deadline) {
            AlimKafka.main(null);
        }
        // Null when the deadline passed without a matching line.
        return find("Stats (" + bench + ")");
    }

    @Override
    protected void append(LoggingEvent event) {
        // Keeps the message text only; a null message is stored as "null".
        messages.add(String.valueOf(event.getMessage()));
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

}
