package com.brasavia.norquayscale

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.arch.core.executor.testing.CountingTaskExecutorRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.util.concurrent.TimeUnit
import openweather.OpenWeatherStandIn
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * AppDb keeps one database per process; Robolectric gives each test a fresh app and files, so
 * each test starts with the singleton closed and dropped and no database file.
 */
class FreshDb : ExternalResource() {
    /** Counts the tasks on Room's query threads, which the view model's flows and DAO calls run on. */
    private val roomWork = CountingTaskExecutorRule()
    override fun apply(base: Statement, description: Description): Statement = roomWork.apply(super.apply(base, description), description)
    override fun before() = drop()
    override fun after() {
        // The compose rule has closed the activity, which cancels the view model's coroutines, but a
        // query already running goes on; the database is dropped once those queries and the main
        // thread's work that follows them are done, so none of them finds it gone in the next test.
        // drainTasks' time limit reads Robolectric's paused clock and never runs out, so the wait counts real time.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!roomWork.isIdle) { check(System.nanoTime() < end) { "Room's queries were still running 10 s after the test" }; Thread.sleep(5) }
        shadowOf(Looper.getMainLooper()).idle()
        drop()
    }
    private fun drop() {
        val field = AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDb?)?.close()
        field.set(null, null)
        // The view-model factory keeps the first test's Application, so AppVm would open that test's database.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider caches the first test's folders, so a share in a later test would fail.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        ApplicationProvider.getApplicationContext<Context>().deleteDatabase("norquay-scale.db")
    }
}

/** The weather stand-in's own reply to /data/2.5/[path] for [lat], [lon], in the metric units the app asks for. */
fun OpenWeatherStandIn.reply(path: String, key: String, lat: Double, lon: Double) =
    JSONObject(URL("$baseUrl/data/2.5/$path?lat=$lat&lon=$lon&units=metric&appid=$key").readText())

/** The stand-in's three-hour forecast slots for [lat], [lon]. */
fun OpenWeatherStandIn.slots(key: String, lat: Double, lon: Double): List<JSONObject> =
    reply("forecast", key, lat, lon).getJSONArray("list").let { l -> (0 until l.length()).map(l::getJSONObject) }

/** The view model NorquayApp runs on, from the activity that hosts it. */
fun ComponentActivity.appVm(): AppVm = ViewModelProvider(this)[AppVm::class.java]
