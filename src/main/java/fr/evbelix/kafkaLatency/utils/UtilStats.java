package fr.evbelix.kafkaLatency.utils;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LongSummaryStatistics;

import org.apache.log4j.Logger;

//Statistics utility
public class UtilStats implements Serializable {

    /**
     * Shared statics: every UtilStats instance and thread feeds the same two buffers.
     */
    //Latencies collected for the current step
    static List<Long> lStep = Collections.synchronizedList(new ArrayList<>());
    //Latencies collected for the current total
    static List<Long> lTotal = Collections.synchronizedList(new ArrayList<>());
    //Thresholds defined in config properties
    private static long step;
    private static long total;
    //Name of current test: KafkaSpark, KafkaStructuredSpark, KafkaContinuousSpark, KafkaFlink or KafkaStreaming
    private static String benchName;

    //Logger
    private static final Logger logger = Logger.getLogger(UtilStats.class);

    /**
     * Every instance overwrites the same static thresholds and name, so the last constructed
     * instance decides them for all.
     */
    public UtilStats(String benchName) {
        try {
            //Read config properties and initialize thresholds
            step =Integer.valueOf(Config.getProperty("stats.step"));
            total =Integer.valueOf(Config.getProperty("stats.total"));
            UtilStats.benchName = benchName;

        } catch (IntrospectionException ie) {
            logger.error("Error " + ie.getMessage());
        }
    }

    //Calculate statistics and empty lists when threshold is reached
    public void treatStats(long millis) {
        //Using a lock mechanism
        synchronized (lStep)
        {
            //Calculate statistics when step is reached
            lStep.add(millis);
            // Equivalent to size >= step; with step = 1000 the 1000th latency triggers a log and a
            // reset. A step of 0 or less logs on every call.
            // Logs once the buffer holds step samples: with step 100, the 100th call logs min,
            // max, average and count, then restarts.
            if (lStep.size() > (step - 1)) {
                LongSummaryStatistics stats = lStep.parallelStream().mapToLong(x -> x).summaryStatistics();
                logger.info("Stats (" + benchName + ") : " + stats);
                lStep.clear();
            }
            //Calculate statistics when total is reached
            lTotal.add(millis);
            // Same windowing over the larger total count, giving a coarser summary.
            // Uses the same rule with total; both lists are guarded by the lock on lStep, so
            // adding to and clearing them never interleave.
            if (lTotal.size() > (total - 1)) {
                LongSummaryStatistics stats = lTotal.parallelStream().mapToLong(x -> x).summaryStatistics();
                logger.info("Stats total (" + benchName + ") : " + stats);
                lTotal.clear();
            }
        }
    }


}
