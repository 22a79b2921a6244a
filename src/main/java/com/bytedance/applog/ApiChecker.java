/*
 * Answers whether the given context runs on Android Q or later.
 */
package com.bytedance.applog;

import android.content.Context;

public interface ApiChecker {
    boolean isAndroidQOrLater(Context context);
}
