/*
 * Steps cWeatherDataCollector by hand through CheckProcess instead of through a timer, to see
 * which request each step sends. A step either sends a request, after which the test waits for
 * IsResponded, or acts on the last reply. The station and date window of each request are read
 * back from Params_WeatherDataRequest. Station LatestDates are reset on the server first, so each
 * run starts from a known state.
 */
package com.pelrevo.i2b.weatherdata

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class cWeatherDataCollectorTest {

    private fun yyyyMMdd(date: LocalDate) = date.format(DateTimeFormatter.BASIC_ISO_DATE)

    private fun window(collector: cWeatherDataCollector) = listOf(collector.Params_WeatherDataRequest.getString("stnIds"),
        collector.Params_WeatherDataRequest.getString("startDt"), collector.Params_WeatherDataRequest.getString("endDt"))

    @Test
    fun getWeatherDataTurnsAnApiReplyIntoItsItems() {
        val collector = cWeatherDataCollector()
        // The key holds +, / and =, and the server log must show it unchanged.
        val params = collector.Params_WeatherDataRequest.put("stnIds", 159).put("startDt", "20100110").put("endDt", "20100112")
            .put("serviceKey", "a+b/c==")
        val webAccess = cWebAccess()
        webAccess.Request_GET("https://apis.data.go.kr/1360000/AsosDalyInfoService/getWthrDataList", params)
        waitFor { webAccess.IsResponded }
        assertEquals("a+b/c==", serverLog("getWthrDataList").last().getString("serviceKey"))
        val items = collector.GetWeatherData(webAccess.ResponseString)!!
        assertEquals(listOf("2010-01-10", "2010-01-11", "2010-01-12"), items.map { it.getString("tm") })
        assertEquals("2.8", items[0].getString("avgTa"))
        assertNull(collector.GetWeatherData("not a reply"))
    }

    @Test
    fun eachStationsWindowRunsFromTheDayAfterLatestDateForFifteenDaysEndingByYesterday() {
        val today = LocalDate.now()
        val (current, recent, old) = stations()
        setLatestDate(current, yyyyMMdd(today.minusDays(1)))
        setLatestDate(recent, yyyyMMdd(today.minusDays(5)))
        // A blank LatestDate is stored as null: the station was never collected.
        setLatestDate(old, "")
        val collector = cWeatherDataCollector()
        collector.CheckProcess()
        waitFor { collector.WebAccess.IsResponded }
        collector.CheckProcess()
        // This window is a baseline: the current station's LatestDate is yesterday, so its step
        // must leave the window unchanged.
        val placeholder = window(collector)
        collector.CheckProcess()
        assertEquals("a current station gets no request", placeholder, window(collector))
        collector.CheckProcess()
        // LatestDate five days ago gives a window from the next day, today minus 4, which is cut
        // at yesterday, so it covers 4 days instead of 15.
        assertEquals(listOf(recent.getString("StationCode"), yyyyMMdd(today.minusDays(4)), yyyyMMdd(today.minusDays(1))),
            window(collector))
        waitFor { collector.WebAccess.IsResponded }
        collector.CheckProcess()
        collector.CheckProcess()
        // With no LatestDate, the window runs from 20100101 for fifteen days, to 20100115.
        assertEquals(listOf(old.getString("StationCode"), "20100101", "20100115"), window(collector))
    }

    @Test
    fun aReplyWithNoItemsMovesOnToTheNextStation() {
        for (station in stations()) setLatestDate(station, "20091231")
        val collector = cWeatherDataCollector()
        // The stand-in answers a page past the last with 00 and no items.
        collector.Params_WeatherDataRequest.put("pageNo", 2)
        collector.CheckProcess()
        waitFor { collector.WebAccess.IsResponded }
        collector.CheckProcess()
        collector.CheckProcess()
        waitFor { collector.WebAccess.IsResponded }
        collector.CheckProcess()
        // The reply had no items, so nothing is recorded as uploaded.
        assertNull(collector.GetUploadedInfo())
        collector.CheckProcess()
        // The next step moves on to the second station rather than retrying the first.
        assertEquals(stations()[1].getString("StationCode"), window(collector)[0])
    }

    @Test
    fun anUnreadableStationListEndsTheRunWithNoFurtherRequest() {
        val collector = cWeatherDataCollector()
        val webAccess = unreachable {
            collector.CheckProcess()
            waitFor { collector.WebAccess.IsResponded }
            collector.WebAccess
        }
        // Five more steps must neither replace WebAccess nor move StationIndex off 0.
        repeat(5) { collector.CheckProcess() }
        assertSame(webAccess, collector.WebAccess)
        assertEquals(0, collector.StationIndex)
    }
}
