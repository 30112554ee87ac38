/*
 * Static wrappers around android.util.Log that drop messages below a shared minimum level held in
 * gLogLevel. Callers set the level with setLogLevel. Each log method compares gLogLevel against
 * its own level and forwards to Log only when the threshold allows, so at the default NONE nothing
 * is written.
 */
package com.ea.game.scrabblemattel_bv;

public class ScrabbleLogger 
{
    /**
     * Starts at NONE, so all output stays suppressed until setLogLevel lowers it.
     */
    public static int gLogLevel = ScrabbleLogger.LOG_LEVEL_NONE;

    public static final int LOG_LEVEL_DEBUG = android.util.Log.DEBUG;        
    public static final int LOG_LEVEL_INFORMATION = android.util.Log.INFO;    
    public static final int LOG_LEVEL_WARNING = android.util.Log.WARN;
    public static final int LOG_LEVEL_ERROR = android.util.Log.ERROR;
    /**
     * Sits above Log.ERROR, so at this level every log method's check fails.
     */
    public static final int LOG_LEVEL_NONE = 7;
    
    public static void setLogLevel(int level)
    {
    	// Out-of-range values are ignored and the previous level is kept; for example, passing
    	// Log.VERBOSE (2) leaves gLogLevel unchanged because it is below DEBUG (3).
    	if ((level >= LOG_LEVEL_DEBUG) && (level <= LOG_LEVEL_NONE)) 
        {
            gLogLevel = level;
        }
    }    
    
    public static void logDebug(String tag, String debugMessage)
    {
    	if (gLogLevel <= LOG_LEVEL_DEBUG)
        {
            android.util.Log.d(tag, debugMessage);
        }
    }
    
    public static void logInfo(String tag, String infoMessage)
    {
    	if (gLogLevel <= LOG_LEVEL_INFORMATION) 
        {
            android.util.Log.i(tag, infoMessage);
        }
    }
    
    public static void logWarning(String tag, String warningMessage)
    {
    	if (gLogLevel <= LOG_LEVEL_WARNING)
        {
            android.util.Log.w(tag, warningMessage);
        }
    }
    
    public static void logError(String tag, String errorMessage)
    {
    	if (gLogLevel <= LOG_LEVEL_ERROR)
        {
            android.util.Log.e(tag, errorMessage);
        }
    }

    public static void logException(String tag, String message, Exception exception)
    {
    	// Uses the error threshold, so exceptions are logged exactly when errors are.
    	if (gLogLevel <= LOG_LEVEL_ERROR)
        {
            android.util.Log.e(tag, message, exception);
        }
    }
}
