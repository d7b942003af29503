// The start: runs MyApp and MainActivity under Robolectric with the Flutter stand-in, then plays
// the Dart side from the file of calls named by -Dcalls (see README.md for its format).
package com.selvolia.sharebill.console

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.facebook.FacebookSdk
import com.selvolia.sharebill.MainActivity
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DartConsole {
    @Test
    fun run() {
        // The path comes from the JVM system property calls; without it, the run stops at once
        // with this message.
        val calls = File(System.getProperty("calls") ?: error("name the file of calls with -Dcalls=FILE"))
        // Every line the harness reports, such as messages Dart receives and the replies to its
        // calls, goes to standard output.
        val dart = DartSide { println(it) }
        // Remembers activities already reported as finishing, so each one is printed only once
        // across later lines.
        val finished = mutableSetOf<Activity>()
        println("started MyApp, MainActivity")
        println(
            "Facebook SDK initialised: ${FacebookSdk.isInitialized()}, auto-init: ${FacebookSdk.getAutoInitEnabled()}, " +
                "auto-log: ${FacebookSdk.getAutoLogAppEventsEnabled()}, advertiser id: ${FacebookSdk.getAdvertiserIDCollectionEnabled()}"
        )
        // Lines are trimmed first, then blank lines and lines starting with # are skipped.
        calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            // The limit of 3 keeps everything after the second word whole, so JSON with spaces
            // stays in words[2]; for "chan getInfo {\"a\": 1}" the words are the channel, the
            // method and the JSON text.
            val words = line.split(Regex("\\s+"), limit = 3)
            // Everything after the first space, used by commands that take one free argument, such
            // as a view id name or a wait time in milliseconds.
            val rest = line.substringAfter(' ', "").trim()
            // A first word that matches no command is taken as a channel name, and the line
            // becomes a Dart call with that method and optional JSON arguments.
            when (words[0]) {
                "listen" -> dart.messenger.listen(rest).also { dart.settle() }
                "view" -> dart.view(words[1], parse(words.getOrNull(2)))
                "grant" -> dart.answerPermissions(true)
                "deny" -> dart.answerPermissions(false, rest == "rationale")
                "result" -> dart.answer(if (words[1] == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED, resultData(words.drop(2)))
                "click" -> top(dart).let {
                    // The name is looked up among the app's ids. The click tries the top activity
                    // first, then the last platform view, and throws if neither has the view.
                    val id = it.resources.getIdentifier(rest, "id", it.packageName)
                    (it.findViewById(id) ?: dart.lastView?.getView()?.findViewById<View>(id))!!.performClick()
                }.also { dart.settle() }
                "back" -> top(dart).onBackPressed().also { dart.settle(); println("finishing: ${top(dart).isFinishing}") }
                "texts" -> println("texts: ${dart.texts(top(dart).window.decorView)}")
                "engine" -> {
                    println("channels: ${dart.messenger.handledChannels()}")
                    println("view factories: ${MainActivity.getCachedEngine().platformViewsController.registry.viewTypes()}")
                    println("system ui visibility: ${dart.main.get().window.decorView.systemUiVisibility}")
                    println("requested orientation: ${dart.main.get().requestedOrientation}")
                }
                "secure" -> Settings.Secure.putString(dart.main.get().contentResolver, words[1], words[2])
                "wait" -> dart.waitFor(rest.toLong()) { false }
                "destroy" -> dart.main.pause().stop().destroy().also { dart.settle() }
                else -> dart.call(words[0], words[1], parse(words.getOrNull(2)))
            }
            // add returns false for an activity already in finished, so only activities newly
            // finishing are printed.
            dart.launched.filter { it.get().isFinishing && finished.add(it.get()) }.forEach { println("finishing ${it.get().javaClass.simpleName}") }
        }
    }

    /**
     * The newest launched activity, or MainActivity when none was started.
     */
    private fun top(dart: DartSide): Activity = dart.launched.lastOrNull()?.get() ?: dart.main.get()

    /**
     * Returns null with no uris. One uri becomes the intent's data. With "a b", the intent gets
     * clipData, where a is the clip's first item and b is added after it.
     */
    private fun resultData(uris: List<String>): Intent? {
        // words.drop(2) holds at most one string, the rest of the line, so splitting on single
        // spaces recovers each uri; the empty pieces left by runs of spaces are dropped.
        val list = uris.flatMap { it.split(' ') }.filter { it.isNotEmpty() }.map { Uri.parse(it) }
        if (list.isEmpty()) return null
        if (list.size == 1) return Intent().setData(list[0])
        val clip = ClipData.newRawUri("picked", list[0])
        list.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        return Intent().also { it.clipData = clip }
    }

    /** JSON arguments as Dart's codec hands them over; a string "bytes:TEXT" is TEXT's bytes. */
    private fun parse(text: String?): Any? = if (text == null) null else convert(JSONTokener(text).nextValue())

    /**
     * Objects become maps and arrays become lists, converted recursively, so nested values get the
     * same handling.
     */
    private fun convert(value: Any?): Any? = when (value) {
        // JSONObject.NULL is matched first, so a JSON null becomes Kotlin null rather than the
        // marker object.
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
        is String -> if (value.startsWith("bytes:")) value.removePrefix("bytes:").toByteArray() else value
        else -> value
    }
}
