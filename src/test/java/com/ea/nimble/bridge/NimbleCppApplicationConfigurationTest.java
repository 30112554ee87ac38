/*
 * Checks that configuration values come back as the requested type (string, int, double or
 * boolean) once the game has been launched, and that configValueExists tells present keys from
 * absent ones.
 */
package com.ea.nimble.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.scrabble.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NimbleCppApplicationConfigurationTest {

    @Test
    public void manifestValuesComeBackByType() throws Exception {
        TestHost.launchGame();

        assertEquals("live", NimbleCppApplicationConfiguration.getConfigValueAsString("nimble_configuration"));
        assertEquals(3, NimbleCppApplicationConfiguration.getConfigValueAsInt("nimble_requestRetries"));
        // The zero delta demands exactly 12.5, which a double holds without rounding.
        assertEquals(12.5, NimbleCppApplicationConfiguration.getConfigValueAsDouble("nimble_requestTimeout"), 0.0);
        assertTrue(NimbleCppApplicationConfiguration.getConfigValueAsBoolean("nimble_trackingEnableFlag"));
        assertTrue(NimbleCppApplicationConfiguration.configValueExists("nimble_configuration"));
        assertFalse(NimbleCppApplicationConfiguration.configValueExists("nimble_missing"));
    }
}
