// Stand-in for Flutter's platform-view registry and controller: factories are kept by view type,
// and the Dart side asks for a view of a registered type with its creation arguments.
package io.flutter.plugin.platform

import android.content.Context

class PlatformViewRegistry(private val context: Context) {
    private val factories = HashMap<String, PlatformViewFactory>()
    private var nextId = 0

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewTypeId)) return false
        factories[viewTypeId] = factory
        return true
    }

    fun hasFactory(viewTypeId: String) = factories.containsKey(viewTypeId)

    fun viewTypes() = factories.keys.sorted()

    fun unregisterViewFactory(viewTypeId: String) = factories.remove(viewTypeId)

    /** Dart's request for a view; an unknown view type throws as the engine does. */
    fun createView(viewTypeId: String, args: Any?): PlatformView {
        val factory = factories[viewTypeId] ?: throw IllegalStateException("Unknown view type: $viewTypeId")
        return factory.create(context, nextId++, args)
    }
}

class PlatformViewsController(context: Context) {
    val registry = PlatformViewRegistry(context)
}
