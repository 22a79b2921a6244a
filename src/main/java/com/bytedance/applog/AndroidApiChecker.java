package com.bytedance.applog;

import android.content.Context;
import android.os.Build;

public final class AndroidApiChecker implements ApiChecker {

    @Override
    public boolean isAndroidQOrLater(Context context) {
        // SDK_INT above 28 means API 29 or newer.
        return Build.VERSION.SDK_INT > 28;
    }
}
