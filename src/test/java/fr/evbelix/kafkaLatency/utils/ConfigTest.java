/*
 * Checks that Config.getProperty throws NoSuchElementException for an absent key.
 */
package fr.evbelix.kafkaLatency.utils;

import java.util.NoSuchElementException;

import org.junit.Test;

public class ConfigTest {

    @Test(expected = NoSuchElementException.class)
    public void missingKeyThrows() throws Exception {
        Config.getProperty("no.such.key");
    }

}
