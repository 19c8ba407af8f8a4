package ch.ethz.disco.throwapp.util;

import android.util.Log;

public class MyLogger {
    /**
     * Writes at debug level, using position as the log tag.
     */
    public static void log(String position, String message){
        Log.d(position, message);
    }
}
