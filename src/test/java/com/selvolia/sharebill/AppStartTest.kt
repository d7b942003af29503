/*
 * Checks that application start alone wires the Android side: the application is MyApp, each of
 * the eight native ad channels has a handler, and the split_bill and wee_permission channels
 * answer.
 */
package com.selvolia.sharebill

import com.selvolia.sharebill.console.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsWithEveryChannel() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApp)
        val dart = DartSide()
        listOf(
            "native_intro_one_method", "native_intro_two_method", "native_language_one_method",
            "native_language_two_method", "native_small_method", "native_item_list_group_method",
            "native_item_list_activities_method", "native_ads_intro_full_method"
        ).forEach { assertTrue(it, dart.messenger.hasHandler(it)) }
        // Only an answer is required here; the device id itself may be null, as MainActivityTest
        // shows.
        assertTrue(dart.call("split_bill", "getUniqueDeviceId").answered)
        assertEquals(35, dart.call("wee_permission", "getSdkInt").value)
    }
}
