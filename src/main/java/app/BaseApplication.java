package app;

import android.app.Application;

/**
 * Base of the app's Application class; MyApp adds its SDK setup in onCreate.
 */
public class BaseApplication extends Application {
}
