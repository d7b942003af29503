package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.download.WeePermissionPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine; the embedding finds this class by name.
 */
@Keep
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new WeePermissionPlugin());
    }
}
