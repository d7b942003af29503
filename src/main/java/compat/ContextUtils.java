package compat;

import android.content.Context;
import android.os.Build;

public final class ContextUtils {
    private ContextUtils() {
    }

    /**
     * From API 24 the device-protected storage context, so preferences are readable before the
     * user unlocks the device. Older versions keep the given context.
     */
    public static Context getProtectedContext(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return context;
        }
        return context.createDeviceProtectedStorageContext();
    }
}
