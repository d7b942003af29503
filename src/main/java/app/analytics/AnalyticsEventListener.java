/*
 * Callback that receives an event name together with a Bundle of parameters.
 */
package app.analytics;

import android.os.Bundle;

public interface AnalyticsEventListener {
    void onEvent(String eventName,Bundle params);
}
