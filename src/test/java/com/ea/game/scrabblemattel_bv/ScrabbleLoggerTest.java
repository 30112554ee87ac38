/*
 * Checks which log calls ScrabbleLogger lets through at each level, by writing one message per
 * method and reading back the Android log levels Robolectric captured for the tag.
 */
package com.ea.game.scrabblemattel_bv;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ScrabbleLoggerTest {

    /**
     * ShadowLog is cleared first so each call sees only its own five writes; logException is
     * expected at ERROR, the same as logError.
     */
    private static List<Integer> writeAll() {
        ShadowLog.clear();
        ScrabbleLogger.logDebug("T", "d");
        ScrabbleLogger.logInfo("T", "i");
        ScrabbleLogger.logWarning("T", "w");
        ScrabbleLogger.logError("T", "e");
        ScrabbleLogger.logException("T", "x", new Exception());
        return ShadowLog.getLogsForTag("T").stream().map(item -> item.type).collect(Collectors.toList());
    }

    @Test
    public void levelPicksWhatIsWritten() {
        // The level is static, and at its starting value nothing is written.
        assertEquals(List.of(), writeAll());

        ScrabbleLogger.setLogLevel(ScrabbleLogger.LOG_LEVEL_WARNING);
        assertEquals(List.of(Log.WARN, Log.ERROR, Log.ERROR), writeAll());

        ScrabbleLogger.setLogLevel(Log.VERBOSE);
        // Log.VERBOSE and 8 are both rejected, so the level set before them, WARNING, stays in
        // gLogLevel.
        ScrabbleLogger.setLogLevel(8);
        assertEquals(ScrabbleLogger.LOG_LEVEL_WARNING, ScrabbleLogger.gLogLevel);

        ScrabbleLogger.setLogLevel(ScrabbleLogger.LOG_LEVEL_DEBUG);
        assertEquals(List.of(Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR), writeAll());
        ScrabbleLogger.setLogLevel(ScrabbleLogger.LOG_LEVEL_NONE);
        assertEquals(List.of(), writeAll());
    }
}
