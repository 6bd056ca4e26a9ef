package fr.evbelix.kafkaLatency.utils;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LongSummaryStatistics;

import org.apache.log4j.Logger;

public class UtilStats implements Serializable{

    /**
     * Shared statics: every UtilStats instance and thread feeds the same two buffers.
     */
    static List<Long> lStep = Collections.synchronizedList(new ArrayList<>());
    static List<Long> lTotal = Collections.synchronizedList(new ArrayList<>());
    private static long step;
    private static long total;
    private final static Logger logger = Logger.getLogger(UtilStats.class);

    static {
        try {
            // Parameters from config file
            step = Integer.valueOf(Config.getProperty("stats.step"));
            total = Integer.valueOf(Config.getProperty("stats.total"));
        } catch (IntrospectionException e) {
            logger.error("Error " + e.getMessage());
        }
    }


    public static void treatStats(long millis) {
        // Locks are always taken lTotal then lStep, keeping one order between callers.
        synchronized (lTotal) {
            synchronized (lStep) {
                lStep.add(millis);
                // Logs once the buffer holds step samples: with step 100, the 100th call logs min,
                // max, average and count, then restarts.
                if (lStep.size() > step - 1) {
                    LongSummaryStatistics stats = lStep.stream().mapToLong((x) -> x).summaryStatistics();
                    logger.info("Stats : " + stats);
                    lStep.clear();
                }
            }

            lTotal.add(millis);
            // Same windowing over the larger total count, giving a coarser summary.
            if (lTotal.size() > total - 1) {
                LongSummaryStatistics stats = lTotal.stream().mapToLong((x) -> x).summaryStatistics();
                logger.info("Stats total: " + stats);
                lTotal.clear();
            }
        }
    }

}
