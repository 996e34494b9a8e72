// Stand-in for JPush's JPushInterface: no push service is run here. init records the application
// context and setDebugMode the flag, each logged under tag "JPush", so App can start.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static final String TAG = "JPush";
    private static Context context;
    private static boolean debugMode;

    public static void init(Context context) {
        JPushInterface.context = context.getApplicationContext();
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void setDebugMode(boolean debugMode) {
        JPushInterface.debugMode = debugMode;
        Log.i(TAG, "setDebugMode " + debugMode);
    }
}
