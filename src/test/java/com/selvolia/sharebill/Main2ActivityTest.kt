/*
 * Opens the full-screen native ad through split_bill's openMyActivity and checks Main2Activity's
 * views, its reports and how it closes. open takes the activity from the last launch, so each test
 * gets the instance its own call opened. Showing and closing are reported as true and false on
 * split_bill's isShowNativeFull, and paid events arrive on pet_fashion.
 */
package com.selvolia.sharebill

import android.view.View
import android.widget.FrameLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.selvolia.sharebill.console.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Main2ActivityTest {
    private val dart = DartSide()

    private fun open(unit: String, typeClose: String): Main2Activity {
        dart.call("split_bill", "openMyActivity", mapOf("nativeId" to unit, "typeClose" to typeClose))
        return dart.launched.last().get() as Main2Activity
    }

    private fun Main2Activity.visible(id: Int) = findViewById<View>(id).visibility

    @Test
    fun fullScreenAdShowsAndCloses() {
        val activity = open("unit-intro", "large")
        // Once the ad has loaded, the shimmer placeholder is gone and the ad frame shows.
        assertEquals(View.GONE, activity.visible(R.id.shimmer_container))
        val ad = activity.findViewById<FrameLayout>(R.id.fl_adplaceholder)
        assertEquals(View.VISIBLE, ad.visibility)
        assertEquals(listOf("Plan your trip", "Keep every expense in one place.", "Open"), dart.texts(ad))
        assertEquals(listOf(true), dart.received("split_bill", "isShowNativeFull"))
        assertEquals(View.VISIBLE, activity.visible(R.id.ivCloseLarge))
        // Paid events on pet_fashion carry no idAds key, unlike those on the slot channels.
        assertEquals(
            listOf(mapOf("dataSource" to "AdMob Network", "currencyCode" to "EUR", "amount" to 2500L, "precision" to 2)),
            dart.received("pet_fashion", "onPaidEvent")
        )
        activity.findViewById<View>(R.id.ivCloseLarge).performClick()
        // The close is checked after settle, together with the false it reports and the activity
        // finishing.
        dart.settle()
        assertTrue(activity.isFinishing)
        assertEquals(listOf(true, false), dart.received("split_bill", "isShowNativeFull"))
    }

    @Test
    fun closeButtonFollowsTypeClose() {
        val small = open("unit-intro", "small")
        assertEquals(View.VISIBLE, small.visible(R.id.ivCloseSmall))
        assertEquals(View.GONE, small.visible(R.id.ivCloseLarge))
        // tiny matches neither small nor large and gets the medium close button.
        val other = open("unit-intro", "tiny")
        assertEquals(View.VISIBLE, other.visible(R.id.ivCloseMedium))
        assertEquals(View.GONE, other.visible(R.id.ivCloseSmall))
    }

    @Test
    fun missingAssetsAreInvisible() {
        val activity = open("unit-plain", "large")
        assertEquals("", (dart.received("pet_fashion", "onPaidEvent").single() as Map<*, *>)["dataSource"])
        // Missing assets are INVISIBLE, not GONE, so the layout keeps their space; textButton is
        // hidden along with the call to action.
        assertEquals(View.INVISIBLE, activity.visible(R.id.ad_body))
        assertEquals(View.INVISIBLE, activity.visible(R.id.ad_call_to_action))
        assertEquals(View.INVISIBLE, activity.visible(R.id.textButton))
    }

    @Test
    fun backIsBlocked() {
        val activity = open("unit-intro", "large")
        // Back goes through the dispatcher, and the activity is expected to ignore it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun clickOnCallToActionLoadsTheAdAgain() {
        val activity = open("unit-intro", "large")
        activity.findViewById<View>(R.id.ad_call_to_action).performClick()
        // Straight after the click, before the looper runs, the shimmer is shown and running and
        // the ad frame is GONE.
        val shimmer = activity.findViewById<ShimmerFrameLayout>(R.id.shimmer_container)
        assertEquals(View.VISIBLE, shimmer.visibility)
        assertTrue(shimmer.isShimmerStarted)
        assertEquals(View.GONE, activity.visible(R.id.fl_adplaceholder))
        // After settle the reloaded ad replaces the shimmer and a second true is reported, with no
        // false in between.
        dart.settle()
        assertFalse(shimmer.isShimmerStarted)
        assertEquals(View.VISIBLE, activity.visible(R.id.fl_adplaceholder))
        assertEquals(listOf(true, true), dart.received("split_bill", "isShowNativeFull"))
    }

    @Test
    fun failedLoadFinishesWithoutReport() {
        // With no fill the activity finishes at once and, never having shown an ad, reports
        // nothing.
        val activity = open("unit-missing", "large")
        assertTrue(activity.isFinishing)
        assertTrue(dart.received("split_bill", "isShowNativeFull").isEmpty())
    }

    @Test
    fun failedReloadAfterAShownAdReportsItClosed() {
        val activity = open("unit-intro", "large")
        // Points AdInventory at an empty file, so every unit, unit-intro included, has no fill for
        // the reload.
        System.setProperty("ads.inventory", File.createTempFile("empty", ".properties").path)
        try {
            activity.findViewById<View>(R.id.ad_call_to_action).performClick()
            dart.settle()
        } finally {
            // Cleared in finally so that later tests read the default inventory again.
            System.clearProperty("ads.inventory")
        }
        assertTrue(activity.isFinishing)
        // A failed reload after a shown ad reports false before the activity finishes.
        assertEquals(listOf(true, false), dart.received("split_bill", "isShowNativeFull"))
    }
}
