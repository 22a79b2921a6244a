package com.bytedance.applog;

import android.content.Context;
import android.os.Build;

public final class AndroidApiChecker implements ApiChecker {

    @Override
    public boolean isAndroidQOrLater(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
