/*
 * Tests call stations and setLatestDate to put the server into a known state, and then read what
 * the app sent through serverLog, starting from a byte offset taken beforehand. waitFor is how
 * every test lets asynchronous replies land: it runs queued main-thread work and also sleeps so
 * that background network threads can finish.
 */
package com.pelrevo.i2b.weatherdata

import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

// Test helpers: waiting while the main looper runs, the stand-in weather-data server's own requests
// and its log (stubs/server.py, started by stubs/start), and a network that reaches no server.

/** Runs the main looper until done() holds, failing after the given seconds. */
fun waitFor(seconds: Int = 30, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (!done()) {
        // This is checked before each round, so a condition that never holds fails with this
        // message instead of hanging.
        assertTrue("gave up waiting after $seconds s", System.nanoTime() < end)
        // Idling delivers callbacks posted to the main thread and advances its clock by 50 ms; the
        // real sleep gives background threads time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

fun postToWeatherDataServer(vararg form: Pair<String, String>): String {
    val body = FormBody.Builder().apply { for ((key, value) in form) add(key, value) }.build()
    val request = Request.Builder().url("https://weather-data.example/Test/WeatherData21.php").post(body).build()
    // The call is synchronous, and use closes the response after its body is read.
    return OkHttpClient().newCall(request).execute().use { it.body()!!.string() }
}

fun stations(): List<JSONObject> {
    // The order of the Results array is kept, which tests rely on when they index or destructure
    // stations().
    val results = JSONObject(postToWeatherDataServer("RequestType" to "loadWeatherStation", "DataNumber" to "200"))
        .getJSONArray("Results")
    return (0 until results.length()).map { results.getJSONObject(it) }
}

fun setLatestDate(station: JSONObject, latestDate: String) {
    postToWeatherDataServer("RequestType" to "updateWeatherStation", "SNo" to station.getString("SNo"),
        "StationCode" to station.getString("StationCode"), "LatestDate" to latestDate)
}

/**
 * The path is relative, so it resolves against the working directory the tests run in.
 */
val serverLogFile = File("stubs/run/server.log")

/** The records that stubs/server.py logged as "<kind> <JSON>" lines, from byte from of its log on. */
fun serverLog(kind: String, from: Long = 0): List<JSONObject> =
    serverLogFile.inputStream().use { it.skip(from); it.bufferedReader().readLines() }
        .filter { it.startsWith("$kind ") }.map { JSONObject(it.removePrefix("$kind ")) }

/** Runs block with every new HTTP connection failing, as when no server can be reached. */
fun <T> unreachable(block: () -> T): T {
    val before = ProxySelector.getDefault()
    ProxySelector.setDefault(object : ProxySelector() {
        // Every URI goes through a proxy with an unresolved host in the reserved .invalid domain,
        // so connections fail before they reach any server.
        override fun select(uri: URI) =
            listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("unreachable.invalid", 8080)))
        override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
    })
    try {
        return block()
    } finally {
        // Restored in finally, so later tests reach the server even when block throws.
        ProxySelector.setDefault(before)
    }
}
