/*
 * Drives MainActivity under Robolectric against the test weather-data server. It checks the
 * station spinner, the date picker, the Get Weather list, and start and stop of the collection.
 * Each test launches a fresh activity and waits for the station list to fill the spinner before
 * acting. Replies arrive on background threads, so every check is polled through waitFor, which
 * also runs the main looper. Collection tests first reset every station's LatestDate on the
 * server, and they read the server log only from its current length, so earlier runs cannot change
 * the result.
 */
package com.pelrevo.i2b.weatherdata

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The station list is fetched asynchronously after setup, so this waits for the spinner's
     * adapter; a test that acted earlier would find an empty spinner.
     */
    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.findViewById<Spinner>(R.id.sp_stationlist).adapter != null }
        return activity
    }

    /** Picks the station at position and the day, taps Get Weather and waits for its reply. */
    private fun getWeather(activity: MainActivity, position: Int, year: Int, month: Int, day: Int) {
        activity.findViewById<Spinner>(R.id.sp_stationlist).setSelection(position)
        // Sets the activity's held calendar directly rather than through the dialog; month is
        // zero-based as in Calendar, so JANUARY is 0.
        activity.cal.set(year, month, day)
        activity.findViewById<Button>(R.id.btn_getWeather).performClick()
        // IsResponded only marks the web reply, so the list may still be unset when this returns;
        // callers wait for the adapter separately.
        waitFor { activity.WebAccess.IsResponded }
    }

    private fun rows(activity: MainActivity): List<Pair<String, String>> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Robolectric draws nothing, and RecyclerView creates child views only during layout, so
        // measure and layout are forced with a tall 1000 by 5000 box; without them childCount
        // would be 0.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<Button>(R.id.btn_itemname).text.toString() to
                it.findViewById<TextView>(R.id.tv_itemvalue).text.toString()
        }
    }

    private fun idleFor(seconds: Long) {
        // Runs the looper for a fixed time, to show that nothing changes; for 2 seconds, end is
        // now plus 2,000,000,000 ns, which stays under waitFor's 30 s default.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        waitFor { System.nanoTime() >= end }
    }

    @Test
    fun launchShowsEachStationsRegionInTheSpinner() {
        val adapter = launch().findViewById<Spinner>(R.id.sp_stationlist).adapter
        assertEquals(listOf("서울특별시 종로구", "부산광역시 중구", "대전광역시 유성구"),
            (0 until adapter.count).map { adapter.getItem(it) })
    }

    @Test
    fun pickingAStationToastsItsName() {
        val activity = launch()
        activity.findViewById<Spinner>(R.id.sp_stationlist).setSelection(1)
        waitFor { ShadowToast.getTextOfLatestToast() == "부산" }
    }

    @Test
    fun tappingTheDateOpensAPickerAtTheHeldDateAndShowsThePickedDay() {
        val activity = launch()
        activity.cal.set(2010, Calendar.MARCH, 7)
        activity.findViewById<EditText>(R.id.et_date).performClick()
        // The date field opens a DatePickerDialog instead of taking typed text; the latest dialog
        // is the one just opened.
        val dialog = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        val picker: DatePicker = dialog.datePicker
        assertEquals(listOf(2010, Calendar.MARCH, 7), listOf(picker.year, picker.month, picker.dayOfMonth))
        dialog.updateDate(2010, Calendar.JANUARY, 5)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The date-set callback from the positive button runs only once the looper idles; the
        // field then shows yyyy.MM.dd with a one-based padded month, so JANUARY 5 becomes
        // 2010.01.05.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2010.01.05", activity.findViewById<EditText>(R.id.et_date).text.toString())
    }

    @Test
    fun getWeatherListsEachFieldOfTheDayByItsName() {
        val activity = launch()
        getWeather(activity, 0, 2010, Calendar.JANUARY, 5)
        waitFor { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        // stubs/weather.csv, station 108 on 2010-01-05; its blank sumRn is not listed.
        assertEquals(listOf("지점 번호" to "108", "일자" to "2010-01-05", "평균 기온" to "-6.0",
            "최저 기온" to "-11.4", "최고 기온" to "-2.8", "평균 풍속" to "1.2"), rows(activity))
    }

    @Test
    fun tappingAListedNameToastsIt() {
        val activity = launch()
        getWeather(activity, 1, 2010, Calendar.JANUARY, 9)
        waitFor { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        // Index 2 is the third field, after station number and date; position 1 picks the second
        // station in the spinner.
        assertEquals("평균 기온" to "1.0", rows(activity)[2])
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(2).findViewById<Button>(R.id.btn_itemname).performClick()
        assertEquals("Clicked: 평균 기온", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startCopiesEachStationsNextWindowAndMovesItsLatestDate() {
        // From LatestDate 20091231 each station's next window is 2010-01-01 to 2010-01-15, fifteen
        // days, so three stations give 45 expected uploads.
        for (station in stations()) setLatestDate(station, "20091231")
        // Only log lines written after this byte offset are read, so uploads from other tests are
        // ignored.
        val logStart = serverLogFile.length()
        val activity = launch()
        val start = activity.findViewById<Button>(R.id.btn_start)
        val stop = activity.findViewById<Button>(R.id.btn_stop)
        start.performClick()
        assertFalse(start.isEnabled)
        assertTrue(stop.isEnabled)
        val days = (1..15).map { "2010-01-%02d".format(it) }
        val expected = listOf("108", "159", "133").flatMap { stnId -> days.map { stnId to it } }
        fun uploads() = serverLog("uploadWeatherData", logStart).map { it.getString("stnId") to it.getString("tm") }
        try {
            // Allows 60 s because the collection runs on a timer, one station at a time; it is
            // done when all 45 uploads are logged and every LatestDate is 20100115.
            waitFor(60) { uploads().size >= expected.size && stations().all { it.getString("LatestDate") == "20100115" } }
            // Both lists are sorted by text, so the order of uploads is not checked, but a missing
            // or repeated upload still fails.
            assertEquals(expected.sortedBy { it.toString() }, uploads().sortedBy { it.toString() })
            assertTrue(ShadowToast.showedToast("Uploading.... 108"))
        } finally {
            // Stopping in finally keeps the collection timer from running on into later tests when
            // an assertion fails.
            stop.performClick()
        }
    }

    @Test
    fun stopEnablesStartAgainAndTheCollectionMakesNoFurtherRequest() {
        val activity = launch()
        val start = activity.findViewById<Button>(R.id.btn_start)
        val stop = activity.findViewById<Button>(R.id.btn_stop)
        start.performClick()
        // Waiting for the collector's first reply makes the stop land in the middle of a run.
        waitFor { activity.WeatherDataCollector.WebAccess.IsResponded }
        stop.performClick()
        assertTrue(start.isEnabled)
        assertFalse(stop.isEnabled)
        val collector = activity.WeatherDataCollector
        val webAccess = collector.WebAccess
        // The test takes a replaced WebAccess as a sign of a new request, so finding the same
        // instances after three seconds shows that no request was made.
        idleFor(3)
        assertSame(collector, activity.WeatherDataCollector)
        assertSame(webAccess, collector.WebAccess)
    }

    @Test
    fun anUnreadableStationReplyToastsNoStationAndGetWeatherThenAsksNothing() {
        // The activity is built while every connection fails, so its station request ends with a
        // reply it cannot read.
        val activity = unreachable {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitFor { activity.WebAccess.IsResponded }
            activity
        }
        waitFor { ShadowToast.getTextOfLatestToast() == "[?]No Station" }
        activity.findViewById<Button>(R.id.btn_getWeather).performClick()
        // IsResponded is still true right after the click, showing Get Weather sent nothing
        // without a station list.
        assertTrue(activity.WebAccess.IsResponded)
    }

    @Test
    fun leavingTheScreenEndsTheCollection() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Collection timers are found by the default java.util.Timer thread name; the difference
        // from before isolates the single thread started by the click.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }
        val before = timers()
        controller.get().findViewById<Button>(R.id.btn_start).performClick()
        val collecting = timers() - before
        assertEquals(1, collecting.size)
        // Tearing the activity down must end that timer thread within five seconds.
        controller.pause().stop().destroy()
        waitFor(5) { collecting.none { it.isAlive } }
    }

    @Test
    fun getWeatherForADayWithoutDataLeavesTheListAsItWas() {
        val activity = launch()
        getWeather(activity, 0, 2010, Calendar.JANUARY, 5)
        waitFor { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        val shown = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter
        // The server has no data for 2011-06-01, and the list adapter must remain the same object.
        getWeather(activity, 0, 2011, Calendar.JUNE, 1)
        idleFor(2)
        assertSame(shown, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter)
        // The stand-in answers a page past the last with 00 and no items.
        activity.WebAccess.Request_GET("http://apis.data.go.kr/1360000/AsosDalyInfoService/getWthrDataList",
            cWeatherDataCollector().Params_WeatherDataRequest.put("stnIds", 108).put("pageNo", 2))
        // After a request for an empty page with result code 00 goes out through the activity's
        // web client, the weather timer is started and its reply awaited; the adapter must again
        // stay the same.
        activity.TimerStart_Weather()
        waitFor { activity.WebAccess.IsResponded }
        idleFor(2)
        assertSame(shown, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter)
    }
}
