/*
 * Appends log lines to a file in the app's files directory; init must run first, since every save
 * before it is dropped without a write.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Saves the ad loaders' logs to a file in the app's files folder.
 */
public final class LogUtils {
    public static final String FILE_NAME = "ad_log.txt";
    /**
     * Volatile, so a context set by init on one thread is seen by savers on others.
     */
    private static volatile Context context;

    public static void init(Context context) {
        LogUtils.context = context.getApplicationContext();
    }

    public static void saveLogToFile(int level, String log) {
        if (context == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
            writer.write(System.currentTimeMillis() + " " + level + " " + log + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
