/*
 * Reports whether the device's API level is at least the given level.
 */
package app.nativead;

import android.os.Build;

public final class SdkVersion {

    public static final boolean isAtLeast(int sdk) { return Build.VERSION.SDK_INT >= sdk; }
}
