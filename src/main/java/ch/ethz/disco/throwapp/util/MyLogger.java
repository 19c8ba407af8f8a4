package ch.ethz.disco.throwapp.util;

import android.util.Log;

public class MyLogger {
    /**
     * Writes at debug level, using the given log tag.
     */
    public static void log(String tag, String message){
        Log.d(tag, message);
    }
}
