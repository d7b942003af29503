/*
 * Drives every native ad slot through its method channel as the Dart side would, and checks what
 * each slot reports back and shows. Each Slot bundles the names one slot uses: its channel for
 * calls, its platform view factory and the per-view channel that view id 1 reports on. load sends
 * loadAds and then assignViewIdAndLoad. The tests then read the view channel's message order,
 * build the view from the factory and compare its texts, media and paid events. Unit ids pick
 * inventory entries: unit-intro fills, unit-plain fills without source info, and unit-missing has
 * no entry, so it fails to load.
 */
package app.nativead

import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.MediaView
import com.selvolia.sharebill.R
import com.selvolia.sharebill.console.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdSlotsTest {
    /**
     * viewChannel ends in _1 because the tests assign view id 1;
     * itemListViewWithoutAnAdIsToldItFailed swaps the suffix for _2. list marks slots whose
     * loadAds takes a list under nativeIds. media tells whether the shown layout is expected to
     * hold a MediaView with content.
     */
    class Slot(val channel: String, val factory: String, val viewChannel: String, val list: Boolean, val media: Boolean)

    private val introOne = Slot("native_intro_one_method", "native_factory_intro_one", "adsNativeIntroOne_1", false, true)
    private val introTwo = Slot("native_intro_two_method", "native_factory_intro_two", "adsNativeIntroTwo_1", false, true)
    private val languageOne = Slot("native_language_one_method", "native_factory_language_one", "adsNativeLanguageOne_1", false, true)
    private val languageTwo = Slot("native_language_two_method", "native_factory_language_two", "adsNativeLanguageTwo_1", false, true)
    private val small = Slot("native_small_method", "native_factory_small", "adsNativeSmall_1", false, false)
    private val itemListGroup = Slot("native_item_list_group_method", "native_factory_item_list_group", "adsNativeItemListGroup_1", true, false)
    private val itemListActivities = Slot("native_item_list_activities_method", "native_factory_item_list_activities", "adsNativeItemListActivities_1", true, false)
    private val introFull = Slot("native_ads_intro_full_method", "native_factory_intro_full", "adsNativeIntroFull_1", false, true)
    /**
     * The six slots that load a single unit; the two item-list slots are added separately where a
     * test covers them.
     */
    private val singles = listOf(introOne, introTwo, languageOne, languageTwo, small, introFull)
    private val dart = DartSide()
    private val view1 = mapOf("viewId" to "1")
    /**
     * The height 300.0 comes back as a layout height of 300 in showsAd.
     */
    private val assign1 = mapOf("viewId" to "1", "height" to 300.0)

    /**
     * A single slot is sent only units[0], so at least one unit must be given; the assign always
     * targets view 1.
     */
    private fun load(slot: Slot, vararg units: String) {
        dart.call(slot.channel, "loadAds", if (slot.list) mapOf("nativeIds" to units.toList()) else mapOf("nativeId" to units[0]))
        dart.call(slot.channel, "assignViewIdAndLoad", assign1)
    }

    /**
     * Pair of (onLoading count, nativeAdLoaded count) on the slot's view channel, for example 2 to
     * 2 after two assigns.
     */
    private fun states(slot: Slot) = dart.received(slot.viewChannel, "onLoading").size to dart.received(slot.viewChannel, "nativeAdLoaded").size

    /**
     * Method names in arrival order on this view channel only, so first and last tell how a load
     * began and how it ended.
     */
    private fun methods(slot: Slot) = dart.messenger.received.filter { it.channel == slot.viewChannel }.map { it.method }

    /**
     * Walks the view tree depth-first and is true once any MediaView has content; MediaView sets
     * its image child together with that content.
     */
    private fun mediaShown(view: View): Boolean =
        view is MediaView && view.mediaContent != null || view is ViewGroup && (0 until view.childCount).any { mediaShown(view.getChildAt(it)) }

    /**
     * Shared body of the eight ShowsAd tests: loading is reported first and the ad last. The
     * factory's view takes the assigned height and shows the unit's headline, body and call to
     * action. It holds media only where slot.media says, and one paid event carries the unit id
     * and the ad source name.
     */
    private fun showsAd(slot: Slot) {
        load(slot, "unit-intro")
        assertEquals("onLoading", methods(slot).first())
        assertEquals("nativeAdLoaded", methods(slot).last())
        val view = dart.view(slot.factory, view1).getView()!!
        assertEquals(300, view.layoutParams.height)
        assertEquals(listOf("Plan your trip", "Keep every expense in one place.", "Open"), dart.texts(view))
        assertEquals(slot.media, mediaShown(view))
        // amount is a Long and precision an Int in the expected map, so the event must carry
        // exactly these types to compare equal.
        assertEquals(
            listOf(mapOf("currencyCode" to "EUR", "amount" to 2500L, "precision" to 2, "idAds" to "unit-intro", "dataSource" to "AdMob Network")),
            dart.received(slot.channel, "onPaidEvent")
        )
    }

    @Test fun introOneShowsAd() = showsAd(introOne)
    @Test fun introTwoShowsAd() = showsAd(introTwo)
    @Test fun languageOneShowsAd() = showsAd(languageOne)
    @Test fun languageTwoShowsAd() = showsAd(languageTwo)
    @Test fun smallShowsAd() = showsAd(small)
    @Test fun itemListGroupShowsAd() = showsAd(itemListGroup)
    @Test fun itemListActivitiesShowsAd() = showsAd(itemListActivities)
    @Test fun introFullShowsAd() = showsAd(introFull)

    @Test
    fun clickOnTheAdLoadsTheSlotAgain() {
        (singles + itemListGroup + itemListActivities).forEach { slot ->
            load(slot, "unit-intro")
            val view = dart.view(slot.factory, view1).getView()!!
            // before is taken after the first load, so getOrNull(before) is the first message the
            // click caused.
            val before = methods(slot).size
            view.findViewById<View>(R.id.ad_call_to_action).performClick()
            // NativeAd.recordClick only posts onAdClosed to the main looper, so the reload is
            // checked after dart.settle().
            dart.settle()
            assertEquals(slot.channel, "onLoading", methods(slot).getOrNull(before))
            assertEquals(slot.channel, "nativeAdLoaded", methods(slot).last())
            // A second paid event means the reloaded ad recorded its own impression, since each
            // NativeAd records at most one.
            assertEquals(slot.channel, 2, dart.received(slot.channel, "onPaidEvent").size)
        }
    }

    @Test
    fun adWithoutSourceInfoShowsOnEverySlot() {
        (singles + itemListGroup + itemListActivities).forEach { slot ->
            load(slot, "unit-plain")
            assertEquals(slot.channel, "nativeAdLoaded", methods(slot).last())
            // An entry without a source name gives a ResponseInfo with no loaded adapter info,
            // which must reach Dart as an empty dataSource, not null.
            assertEquals(slot.channel, listOf(""), dart.received(slot.channel, "onPaidEvent").map { (it as Map<*, *>)["dataSource"] })
        }
    }

    @Test
    fun unitWithoutFillFailsOnEverySlot() {
        (singles + itemListGroup + itemListActivities).forEach { slot ->
            load(slot, "unit-missing")
            assertEquals(slot.channel, "onLoadFailed", methods(slot).last())
            // Assigning the view again for the same unfilled unit fails again instead of showing
            // anything.
            dart.call(slot.channel, "assignViewIdAndLoad", assign1)
            assertEquals(slot.channel, "onLoadFailed", methods(slot).last())
        }
    }

    @Test
    fun repeatedAssignReportsLoadingAndShowsTheAdAgain() {
        // Each single slot reports loading and loaded once per assign, so two assigns give 2 to 2.
        singles.forEach { slot ->
            load(slot, "unit-intro")
            dart.call(slot.channel, "assignViewIdAndLoad", assign1)
            assertEquals(slot.channel, 2 to 2, states(slot))
        }
        listOf(itemListGroup, itemListActivities).forEach { slot ->
            load(slot, "unit-intro")
            // List slots are compared with the count after the first assign; one more assign is
            // expected to add two nativeAdLoaded messages.
            val loaded = states(slot).second
            dart.call(slot.channel, "assignViewIdAndLoad", assign1)
            assertEquals(slot.channel, loaded + 2, states(slot).second)
        }
    }

    @Test
    fun disposedDropsTheViewOrAllViews() {
        (singles - small).forEach { slot ->
            load(slot, "unit-intro")
            dart.call(slot.channel, "disposed", view1)
            assertThrows(slot.channel, IllegalArgumentException::class.java) { dart.view(slot.factory, view1) }
        }
        // small is expected to keep working after disposed: a fresh assign shows the ad again and
        // reports a second paid event.
        load(small, "unit-intro")
        dart.call(small.channel, "disposed", view1)
        dart.call(small.channel, "assignViewIdAndLoad", assign1)
        assertEquals(2, dart.received(small.channel, "onPaidEvent").size)
        listOf(itemListGroup, itemListActivities).forEach { slot ->
            load(slot, "unit-intro")
            val shown = dart.view(slot.factory, view1).getView()!!
            // A null argument disposes every view of a list slot.
            dart.call(slot.channel, "disposed", null)
            // The disposed views' ads are destroyed: a click on one loads nothing.
            shown.findViewById<View>(R.id.ad_call_to_action).performClick()
            dart.settle()
            assertEquals(slot.channel, 1, dart.received(slot.channel, "onPaidEvent").size)
            // After disposal a new load starts cleanly, with onLoading as the next message.
            val before = methods(slot).size
            load(slot, "unit-intro")
            assertEquals(slot.channel, "onLoading", methods(slot)[before])
        }
    }

    @Test
    fun itemListViewWithoutAnAdIsToldItFailed() {
        listOf(itemListGroup, itemListActivities).forEach { slot ->
            load(slot, "unit-intro")
            // Replaces the unit list with an unfilled unit after view 1 already holds an ad.
            dart.call(slot.channel, "loadAds", mapOf("nativeIds" to listOf("unit-missing")))
            dart.call(slot.channel, "assignViewIdAndLoad", mapOf("viewId" to "2", "height" to 300.0))
            // View id 2 reports on its own channel, the _1 name with _2.
            val view2 = slot.viewChannel.replace("_1", "_2")
            assertEquals(slot.channel, "onLoadFailed", dart.messenger.received.last { it.channel == view2 }.method)
        }
    }

    @Test
    fun itemListShowsTheLastLoadedAdWithItsOwnId() {
        listOf(itemListGroup, itemListActivities).forEach { slot ->
            load(slot, "unit-missing", "unit-b", "unit-c")
            assertEquals(listOf("Group wallet", "One wallet for the whole group.", "Try"), dart.texts(dart.view(slot.factory, view1).getView()!!))
            assertEquals(listOf("unit-c"), dart.received(slot.channel, "onPaidEvent").map { (it as Map<*, *>)["idAds"] })
        }
    }
}
