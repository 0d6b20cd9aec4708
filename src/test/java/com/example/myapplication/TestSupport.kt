package com.example.myapplication

import android.os.Looper
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** Runs the main looper until [done] holds, while OkHttp's threads work; fails after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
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
