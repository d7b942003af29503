/*
 * Checks what MainActivity sets up and answers: the Facebook SDK settings, plugins and platform
 * view factories on its cached engine, and the hidden navigation bar. It also checks the device id
 * and how openMyActivity handles its arguments. Each test builds its own DartSide and reaches the
 * activity through its main controller. DrmWithId replaces MediaDrm where a test needs a DRM id.
 */
package com.selvolia.sharebill

import android.media.MediaDrm
import android.provider.Settings
import com.facebook.FacebookSdk
import com.selvolia.sharebill.console.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The factory ids the cached engine must register, one for each native ad channel.
     */
    private val factoryIds = listOf(
        "native_factory_intro_one", "native_factory_intro_two", "native_factory_language_one",
        "native_factory_language_two", "native_factory_small", "native_factory_item_list_group",
        "native_factory_item_list_activities", "native_factory_intro_full"
    )

    @Test
    fun startInitialisesFacebookSdk() {
        // No activity is built in this test, so the SDK state is what start-up already set.
        assertTrue(FacebookSdk.isInitialized())
        assertTrue(FacebookSdk.getAutoInitEnabled())
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled())
        assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled())
    }

    @Test
    fun engineRegistersPluginsAndFactoriesUntilDestroyed() {
        val dart = DartSide()
        val registry = MainActivity.getCachedEngine().platformViewsController.registry
        // An answer on wee_permission shows the plugins are registered before the factories are
        // checked.
        assertEquals(35, dart.call("wee_permission", "getSdkInt").value)
        factoryIds.forEach { assertTrue(it, registry.hasFactory(it)) }
        // Destroying the activity must unregister every factory from the same registry.
        dart.main.pause().stop().destroy()
        factoryIds.forEach { assertFalse(it, registry.hasFactory(it)) }
    }

    @Test
    fun navigationBarStaysHidden() {
        val activity = DartSide().main.get()
        val decor = activity.window.decorView
        // 4866 must be restored whenever focus returns or the system reports a visibility of 0; a
        // reported 2 leaves the cleared value alone.
        assertEquals(4866, decor.systemUiVisibility)
        decor.systemUiVisibility = 0
        activity.onWindowFocusChanged(true)
        assertEquals(4866, decor.systemUiVisibility)
        decor.systemUiVisibility = 0
        decor.dispatchSystemUiVisibilityChanged(2)
        assertEquals(0, decor.systemUiVisibility)
        decor.dispatchSystemUiVisibilityChanged(0)
        assertEquals(4866, decor.systemUiVisibility)
    }

    /**
     * Robolectric shadow for MediaDrm: construction with any UUID succeeds, and every property
     * read returns the same three bytes, so a DRM id is available.
     */
    @Implements(MediaDrm::class)
    class DrmWithId {
        @Implementation
        fun __constructor__(uuid: UUID) {
        }

        @Implementation
        fun getPropertyByteArray(name: String): ByteArray = byteArrayOf(0x0A, 0xFF.toByte(), 0x10)
    }

    @Test
    @Config(shadows = [DrmWithId::class])
    fun deviceIdIsTheDrmIdWhereTheHostGivesOne() {
        // The expected id is the shadow's bytes written as uppercase two-digit hex, joined with
        // colons.
        assertEquals("0A:FF:10", DartSide().call("split_bill", "getUniqueDeviceId").value)
    }

    @Test
    fun deviceIdFallsBackToAndroidIdThenNull() {
        val dart = DartSide()
        // Without the shadow and without an ANDROID_ID the id is null; once ANDROID_ID is set, it
        // is returned as stored.
        assertNull(dart.call("split_bill", "getUniqueDeviceId").value)
        Settings.Secure.putString(dart.main.get().contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60")
        assertEquals("5f3c9a1e7b2d4c60", dart.call("split_bill", "getUniqueDeviceId").value)
    }

    @Test
    fun openMyActivityStoresBothValuesAndOpensTheAd() {
        val dart = DartSide()
        // The reply is an empty success: answered, with a null value.
        val reply = dart.call("split_bill", "openMyActivity", mapOf("nativeId" to "unit-x", "typeClose" to "small"))
        assertTrue(reply.answered)
        assertNull(reply.value)
        assertTrue(dart.launched.single().get() is Main2Activity)
        assertEquals("unit-x", MainActivity.getAdUnitId())
        assertEquals("small", MainActivity.getCloseType())
    }

    @Test
    fun openMyActivityWithMissingArgumentsOrUnknownMethod() {
        val dart = DartSide()
        dart.call("split_bill", "openMyActivity", mapOf("nativeId" to "unit-a", "typeClose" to "large"))
        // Clears the first launch so the later isEmpty covers only the calls that lack an
        // argument.
        dart.launched.clear()
        // Without nativeId no reply comes and neither value changes.
        assertFalse(dart.call("split_bill", "openMyActivity", mapOf("typeClose" to "small")).answered)
        assertEquals("unit-a", MainActivity.getAdUnitId())
        assertEquals("large", MainActivity.getCloseType())
        // Without typeClose no reply comes and nothing launches, but nativeId is stored first, so
        // the unit id becomes unit-b while the close type stays large.
        assertFalse(dart.call("split_bill", "openMyActivity", mapOf("nativeId" to "unit-b")).answered)
        assertEquals("unit-b", MainActivity.getAdUnitId())
        assertEquals("large", MainActivity.getCloseType())
        assertTrue(dart.launched.isEmpty())
        // An unknown method gets no answer either.
        assertFalse(dart.call("split_bill", "noSuchMethod").answered)
    }
}
