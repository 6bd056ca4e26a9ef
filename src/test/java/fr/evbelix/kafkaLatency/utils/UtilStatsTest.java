/*
 * Drives UtilStats.treatStats with known latencies and checks, through the captured log and the
 * shared static buffers, when the step and total lines appear and which buffer is emptied.
 */
package fr.evbelix.kafkaLatency.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.evbelix.kafkaLatency.LogCapture;

import org.junit.Before;
import org.junit.Test;

//config.properties: stats.step=100, stats.total=1000
public class UtilStatsTest {

    private LogCapture log;
    private UtilStats stats;

    @Before
    public void setUp() {
        // The buffers are static, so latencies left by an earlier test would shift when lines are
        // logged.
        UtilStats.lStep.clear();
        UtilStats.lTotal.clear();
        // Each capture only holds messages logged after it starts, so find sees just this test.
        log = LogCapture.start();
        stats = new UtilStats("Bench");
    }

    @Test
    public void logsAndEmptiesTheStepBufferEveryStepLatencies() {
        for (long millis = 1; millis < 100; millis++) {
            stats.treatStats(millis);
        }
        assertNull(log.find("Stats"));
        stats.treatStats(100);
        // Latencies 1 to 100: sum 5050, average 5050/100 = 50.5.
        assertTrue(log.find("Stats (Bench) : ").contains("count=100, sum=5050, min=1, average=50.500000, max=100"));
        assertTrue(UtilStats.lStep.isEmpty());
        assertEquals(100, UtilStats.lTotal.size());
    }

    @Test
    public void logsATotalLineEveryTotalLatencies() {
        for (int i = 0; i < 999; i++) {
            stats.treatStats(7);
        }
        assertNull(log.find("Stats total"));
        stats.treatStats(7);
        // 1000 latencies of 7 sum to 7000.
        assertTrue(log.find("Stats total (Bench) : ").contains("count=1000, sum=7000"));
        assertTrue(UtilStats.lTotal.isEmpty());
    }

}
