/*
 * Checks with Robolectric that DataCollectionManager stores its flag per key, publishes a
 * DataCollectionState event only when the effective value changes, and falls back to a default
 * when the stored value is cleared with null. A new manager with the same key reads what an
 * earlier one stored.
 */
package app.datacollection

import android.os.Bundle
import config.DataCollectionState
import events.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataCollectionManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Event<*>>()

    /**
     * All managers share one events list, so published() holds events from every manager in a
     * test.
     */
    private fun manager(key: String = "key") = DataCollectionManager(context, key) { events.add(it) }

    private fun published() = events.map { (it.type to (it.payload as DataCollectionState).enabled) }

    @Test
    fun flagIsStoredAndPublishedOnChange() {
        val manager = manager()
        assertTrue(manager.enabled)
        manager.setEnabled(false)
        // Repeating false publishes nothing, so one event is expected.
        manager.setEnabled(false)
        assertFalse(manager.enabled)
        assertEquals(listOf(DataCollectionState::class.java to false), published())
        assertFalse(manager().enabled)
        // Another key has no stored value and reads the default true.
        assertTrue(manager("other").enabled)
        manager.setEnabled(null)
        assertTrue(manager.enabled)
        assertTrue(manager().enabled)
        assertEquals(listOf(DataCollectionState::class.java to false, DataCollectionState::class.java to true), published())
    }

    @Test
    fun manifestValueIsTheFallback() {
        // The meta-data is set before the manager is built, making false the fallback.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("firebase_data_collection_default_enabled", false) }
        val manager = manager()
        assertFalse(manager.enabled)
        manager.setEnabled(true)
        manager.setEnabled(null)
        manager.setEnabled(null)
        assertFalse(manager.enabled)
        assertEquals(listOf(DataCollectionState::class.java to true, DataCollectionState::class.java to false), published())
    }
}
