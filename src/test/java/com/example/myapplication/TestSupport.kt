package com.example.myapplication

import android.os.Looper
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** Runs the main looper, its clock in step, until [done] holds while OkHttp's threads work; fails after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** Runs the main looper for [ms], for checks that something does not happen. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    idleUntil(ms + 1000) { System.currentTimeMillis() >= end }
}

/** Points the stand-in server at a fresh ROOT holding [files] (path to text or bytes) and starts it. */
fun webRoot(vararg files: Pair<String, Any>): File {
    val root = Files.createTempDirectory("root").toFile()
    for ((path, content) in files) {
        val file = File(root, path).apply { parentFile.mkdirs() }
        if (content is ByteArray) file.writeBytes(content) else file.writeText(content.toString())
    }
    System.setProperty("standin.root", root.path)
    StandInServer.start()
    return root
}

const val DEVICE_ID = "abcdef0123456789"

/** Gives the device an ANDROID_ID, so its panel id and MAC (AB:CD:EF:01:23:45) are known. */
fun useDevice() {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
}

/** A panel row with [announcement], free unless [extra] (more "column": value, pairs) says otherwise. */
fun row(announcement: String, extra: String = "") =
    """{"is_blocked": false, "block_reason": "", $extra "global_announcement": "$announcement"}"""

/** Serves the panel [rows] (id to row JSON) from a fresh ROOT, with [files] beside them. */
fun panel(vararg rows: Pair<String, String>, files: Array<Pair<String, Any>> = emptyArray()): File =
    webRoot("panel.json" to rows.joinToString(",", "{", "}") { (id, row) -> "\"$id\": $row" }, *files)

fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, 0)
