// Stand-in for the Adlib ad SDK's LogUtil: writes to android.util.Log, tagged with the class name.
package com.mocoplex.adlib.util;

import android.util.Log;

public class LogUtil {

    private static final LogUtil INSTANCE = new LogUtil();

    public static LogUtil getInstance() {
        return INSTANCE;
    }

    public void log(Class<?> c, String message) {
        Log.i(c.getName(), message);
    }

    public void log(Class<?> c, Throwable t) {
        Log.e(c.getName(), t.toString(), t);
    }

    public void debug(Class<?> c, String message) {
        Log.d(c.getName(), message);
    }
}
