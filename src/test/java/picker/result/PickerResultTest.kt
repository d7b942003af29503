/*
 * Robolectric tests of the picker's result types. ActivityResult must come back from a Parcel with
 * the same code and Intent, including a null Intent. Its toString names RESULT_OK (-1) and
 * RESULT_CANCELED (0) and prints other codes as plain numbers. PickerOptions.Builder must keep the
 * given media type and apply its defaults. ResultHandler.deliver must reach handle with a null
 * callback.
 */
package picker.result

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import callback.ResultCallback
import options.MediaPicker
import options.QualityOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickerResultTest {
    /**
     * Writes the result and rewinds to position 0 so reading starts at the first written value. It
     * then rebuilds the result through CREATOR and recycles the parcel only after the copy exists.
     */
    private fun roundTrip(result: ActivityResult): ActivityResult {
        val parcel = Parcel.obtain()
        result.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return ActivityResult.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun activityResultSurvivesAParcel() {
        val back = roundTrip(ActivityResult(Activity.RESULT_OK, Intent(Intent.ACTION_VIEW, Uri.parse("content://picked/1"))))
        assertEquals(Activity.RESULT_OK, back.resultCode)
        assertEquals("content://picked/1", back.data!!.dataString)
        val empty = roundTrip(ActivityResult(7, null))
        assertEquals(7, empty.resultCode)
        assertNull(empty.data)
    }

    @Test
    fun activityResultNamesItsCode() {
        assertEquals("ActivityResult{resultCode=RESULT_OK, data=null}", ActivityResult(-1, null).toString())
        assertEquals("ActivityResult{resultCode=RESULT_CANCELED, data=null}", ActivityResult(0, null).toString())
        assertEquals("ActivityResult{resultCode=5, data=null}", ActivityResult(5, null).toString())
    }

    @Test
    fun builderCarriesMediaTypeAndDefaults() {
        // An anonymous MediaType, so assertSame proves that the builder keeps this very instance.
        val images = object : MediaPicker.MediaType {}
        val options = PickerOptions.Builder().setMediaType(images).build()
        assertSame(images, options.mediaType)
        assertEquals(QualityOptions.Default.value, options.quality)
        assertSame(MediaPicker.Kind.Default, options.kind)
        assertFalse(options.isMultiple)
        assertFalse(options.isCompressed)
        assertEquals(0L, options.duration)
        // With no media type set, the builder falls back to the AllMedia object.
        assertSame(MediaPicker.AllMedia, PickerOptions.Builder().build().mediaType)
    }

    @Test
    fun deliverHandsOnWithoutCallback() {
        // Records each handle call so the test can check both the object and the callback it
        // received.
        val handled = mutableListOf<Pair<String, ResultCallback?>>()
        object : ResultHandler<String>() {
            override fun handle(obj: String, callback: ResultCallback?) {
                handled.add(obj to callback)
            }

            override fun clear() {}
        }.deliver("picked")
        assertEquals(listOf("picked" to null), handled)
    }
}
