/*
 * Drives a polling state machine that pulls a station list from a collector server, then for each
 * station requests up to 15 days of daily ASOS records from a public data API and forwards them
 * back to the collector. CheckProcess is meant to be called repeatedly, and each call performs one
 * step. processID moves from PREPARING through REQUESTING_STATIONDATA and RESPONDED_STATIONDATA,
 * then cycles REQUESTING_WEATHERDATA and RESPONDED_WEATHERDATA per station until IDLING clears the
 * shared state and parks in NOCOMMAND. Uploads are posted as messages to mHandler rather than sent
 * directly, and each station's LatestDate is updated so that UpdateDate can start the next window
 * after the last stored day.
 */
package com.pelrevo.i2b.weatherdata

import android.util.Log

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class cWeatherDataCollector {
    /**
     * processID takes one of these codes: the 20s cover the station-list steps and the 10s the
     * weather steps, and any other value falls to the else branch, which idles.
     */
    companion object {
        const val TAG = "WeatherDataCollector"
        const val IDLING = 1
        const val PREPARING = 2
        const val REQUESTING_WEATHERDATA = 10
        const val RESPONDED_WEATHERDATA = 11
        const val REQUESTING_STATIONDATA = 20
        const val RESPONDED_STATIONDATA = 21
        const val NOCOMMAND = 91
    }

    /**
     * Receives every weather upload and every station update as a MSG_UPLOADWEATHERDATA message
     * carrying a cRequestInfo.
     */
    val mHandler = UploadHandler()
    /**
     * Set when a batch is handed to the upload handler and cleared by GetUploadedInfo, so each
     * batch is reported once.
     */
    var IsUploadingWeatherData = false
    var UploadedStationID = -1
    /**
     * Takes effect on the next CheckProcess call, which then clears the request, upload and
     * station state.
     */
    fun StopProcess() {processID = IDLING}
    fun GetUploadedInfo() : String? {
        // Reads and resets the flag in one step, so a second call with no new upload in between
        // returns null.
        if (IsUploadingWeatherData) {IsUploadingWeatherData = false} else {return null}
        return "Uploading.... " + UploadedStationID
    }
// ------------- system ----------------------------------------------------
    private var processID = PREPARING
    /**
     * Each call runs one state and returns. The waiting states return at once until WebAccess
     * reports a response, so the caller must keep calling, for example from a timer.
     */
    fun CheckProcess() {
        when (processID) {
            IDLING -> {
                Log.d(TAG, "Weather Data Collection Completed")
                // Set before the clearing below so that later calls do nothing until processID is
                // changed again.
                processID = NOCOMMAND
                try {
                    // Keys are copied into a list first, because removing entries while walking
                    // the keys() iterator directly would change the object under the iterator.
                    val paramKeys = Params_WeatherDataRequest.keys().asSequence().toList()
                    for (key in paramKeys) Params_WeatherDataRequest.remove(key)
                }catch (ignored: Exception) {}
                try {
                    val paramKeys = Params_WeatherDataUpload.keys().asSequence().toList()
                    for (key in paramKeys) Params_WeatherDataUpload.remove(key)
                }catch (ignored: Exception) {}
                try {
                    // Removing from the last index down keeps the remaining indices valid, whereas
                    // going upward would skip every other element.
                    for (i in StationList.length()-1 downTo 0)
                        StationList.remove(i)
                }catch (ignored: Exception) {}
            }
            PREPARING -> {
                StationIndex = 0
                // A new instance per request, so IsResponded and ResponseString belong to this
                // request and not to a previous one.
                WebAccess = cWebAccess()
                Log.d("[Start]","Requesting station data ...")
                WebAccess.Request_POST("https://collector.example/Test/WeatherData21.php", Params_StationDataRequest)
                processID = REQUESTING_STATIONDATA
            }
            // Any failure below goes back to RESPONDED_STATIONDATA, which moves on to the next
            // station because StationIndex was already advanced. Failures are a "-" response,
            // unparsable XML, a missing header or items node, a resultCode other than "00", or no
            // items.
            REQUESTING_WEATHERDATA -> {
                if (!WebAccess.IsResponded) return
                if (WebAccess.ResponseString=="-") {processID = RESPONDED_STATIONDATA; return}
                val nodeXML = DataManager.String2XMLList(WebAccess.ResponseString, "response")
                if (nodeXML==null) {processID = RESPONDED_STATIONDATA; return}
                val headerXML = DataManager.FindtheNodeList(nodeXML, "header")?: run{processID = RESPONDED_STATIONDATA; return}
                val headerJSON = DataManager.XMLList2JSON(headerXML)?: run{processID = RESPONDED_STATIONDATA; return}
                Log.d("[Header]", headerJSON.getString("resultCode") + ", " + headerJSON.getString("resultMsg"))
                if (headerJSON.getString("resultCode")!="00") {processID = RESPONDED_STATIONDATA; return}
                val listNodes = DataManager.FindtheNodeList(nodeXML, "items")?: run{processID = RESPONDED_STATIONDATA; return}
                val listLength = listNodes.length
                val upload_WeatherData = ArrayList<JSONObject>()
                // Overwritten for each item, so after the loop these hold the tm and stnId of the
                // last item in the response, which becomes the station's new LatestDate.
                var upload_TM = ""
                var upload_stnID = -1
                for (i in 0..listLength-1) {
                    val item = listNodes.item(i)
                    if (item.nodeName=="item") {
                        val data_JSON = DataManager.XMLList2JSON(item.childNodes)
                        if (data_JSON!=null) {
                            Log.d("[Item-$i]", data_JSON.optString("maxTa"))
                            val tm = data_JSON.getString("tm")
                            // tm is expected as yyyy-MM-dd, and for example 2023-01-05 becomes
                            // 20230105, the yyyyMMdd form that UpdateDate parses back. Any other
                            // length ends this call without uploading anything.
                            if (tm.length!=10) return
                            upload_TM = tm.substring(0,4) + tm.substring(5,7) + tm.substring(8,10)
                            upload_stnID = data_JSON.getInt("stnId")
                            upload_WeatherData.add(data_JSON)
                        }
                    }
                }
                if (upload_WeatherData.isEmpty()) {processID = RESPONDED_STATIONDATA; return}
                IsUploadingWeatherData = true
                // Taken from the first item, while UpdateStationData is given the last item's
                // stnId.
                UploadedStationID = upload_WeatherData[0].getInt("stnId")
                UploadWeatherData(upload_WeatherData)
                // Runs after StationIndex was advanced in RESPONDED_STATIONDATA, which is why
                // UpdateStationData reads the entry at StationIndex-1.
                UpdateStationData(upload_stnID, upload_TM)
                processID = RESPONDED_WEATHERDATA
            }
            RESPONDED_WEATHERDATA -> {
                // Spends one call here before the next station is requested.
                processID = RESPONDED_STATIONDATA
            }
            REQUESTING_STATIONDATA -> {
                if (!WebAccess.IsResponded) return
                // A response without a Results array is treated as having no stations and ends the
                // run.
                val stationListJSON = DataManager.String2JSONArray(WebAccess.ResponseString, "Results")?: run{
                    Log.d(TAG, "No Station list")
                    processID = IDLING
                    return
                }
                StationList = stationListJSON
                for (i in 0..StationList.length()-1)
                    Log.d("[Station-$i]",  StationList[i].toString())
                processID = RESPONDED_STATIONDATA
                // StationNumber bounds the per-station loop in RESPONDED_STATIONDATA, and an empty
                // list idles at once.
                StationNumber = StationList.length()
                if (StationNumber<1) {processID = IDLING; return}
                StationIndex = 0
            }
            RESPONDED_STATIONDATA -> {
                // Running past the last station is the normal exit of the per-station loop.
                if (StationIndex>=StationNumber) {processID = IDLING; return}
                Log.d("[StationIndex]", StationIndex.toString())
                val station = StationList[StationIndex] ?: run{processID = IDLING; return}
                // Re-parses the array element through its string form to get a JSONObject with
                // typed getters such as getInt and isNull.
                val nStation = JSONObject(station.toString())
                // A station never collected has a null LatestDate, which UpdateDate takes as null.
                val betweenDates = UpdateDate(if (nStation.isNull("LatestDate")) null else nStation.getString("LatestDate"), 14) // Fetching terms setting
                // Replaced even when no request is sent, because the next state only reads it
                // after a request has been made.
                WebAccess = cWebAccess()
                if (betweenDates!=null) {
                    // put overwrites the default stnIds, startDt and endDt from
                    // SetParams_WeatherDataRequest, while the other query keys carry over
                    // unchanged between stations.
                    Params_WeatherDataRequest.put("stnIds", nStation.getInt("StationCode"))
                    Params_WeatherDataRequest.put("startDt", betweenDates.getString("StartDate"))
                    Params_WeatherDataRequest.put("endDt",   betweenDates.getString("EndDate"))
                    WebAccess.Request_GET("https://apis.data.go.kr/1360000/AsosDalyInfoService/getWthrDataList", Params_WeatherDataRequest)
                    processID = REQUESTING_WEATHERDATA
                } else {
                    // processID stays RESPONDED_STATIONDATA here, so the next call moves straight
                    // to the following station.
                    Log.d("[Uploading Weather-data]", "No more weather data for "+nStation.getInt("StationCode"))
                }
                // Advanced before the response arrives, so both the failure paths and
                // UpdateStationData rely on it already pointing past the current station.
                StationIndex++
            }
            NOCOMMAND -> {}
            else -> processID = IDLING
        }
    }
// ------------- upload ----------------------------------------------------
    @Throws(JSONException::class)
    private fun UploadWeatherData(upload_WeatherData: ArrayList<JSONObject>){
        // Each item becomes its own message, so a response of n days produces n uploads plus one
        // station update.
        for (weatherData in upload_WeatherData) {
            if (weatherData==null) return
            Log.d("[UploadWeatherData()]", weatherData.getString("stnId"))
            val msg = mHandler.obtainMessage(UploadHandler.MSG_UPLOADWEATHERDATA)
            // Adds the RequestType key to the item object itself, which then becomes the message
            // payload.
            weatherData.accumulate("RequestType", "uploadWeatherData")
            msg.obj = cRequestInfo("https://collector.example/Test/WeatherData21.php", weatherData)
            mHandler.sendMessage(msg)
        }
    }
    @Throws(JSONException::class)
    private fun UpdateStationData(latest_stnID: Int, latest_TM: String) {
        val msg = mHandler.obtainMessage(UploadHandler.MSG_UPLOADWEATHERDATA)
        // SNo comes from the station entry, while StationCode and LatestDate come from the
        // uploaded data.
        val nStation = JSONObject(StationList[StationIndex-1].toString())
        // put replaces the -1 placeholders set by SetParams_StationDataUpdate. The same shared
        // object is reused for every station.
        Params_StationDataUpdate.put("SNo", nStation.getInt("SNo"))
        Params_StationDataUpdate.put("StationCode", latest_stnID)
        Params_StationDataUpdate.put("LatestDate", latest_TM)
        msg.obj = cRequestInfo("https://collector.example/Test/WeatherData21.php", Params_StationDataUpdate)
        mHandler.sendMessage(msg)
    }
// ------------- date manipulating -----------------------------------------
    @Throws(JSONException::class)
    private fun UpdateDate(latestDate: String?, dayIncrement: Long): JSONObject? {
        // Start of the window for a station that has no LatestDate yet.
        val baseDate       : LocalDate = LocalDate.of(2010, 1, 1)
        val today          : LocalDate = LocalDate.now()
        val dateRange_JSON : JSONObject = JSONObject()

        // 수집하고자 하는 날짜를 Latest date에 등록하지 않도록 하루 적게 수집해야함.

        if (latestDate == null) { // 처음 정보를 수집할 경우
            val sDate_String : String = baseDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"))
            // First window with dayIncrement 14 runs from 20100101 to 20100115, both ends
            // included. Unlike the other branch, it is not capped at yesterday.
            val eDate_String : String = baseDate.plusDays(dayIncrement).format(DateTimeFormatter.ofPattern("yyyyMMdd"))
            dateRange_JSON.accumulate("StartDate", sDate_String)
            dateRange_JSON.accumulate("EndDate", eDate_String)
        }
        else {
            // latestDate must be yyyyMMdd, and the window starts the day after it, so 20230105
            // gives a start of 2023-01-06.
            val start_Date     : LocalDate = LocalDate.of(latestDate.substring(0,4).toInt(), latestDate.substring(4,6).toInt(), latestDate.substring(6).toInt()).plusDays(1)
            val full_End_Date  : LocalDate = start_Date.plusDays(dayIncrement)
            // The end is capped at yesterday. With a start of 2023-01-06, a full end of 2023-01-20
            // and today 2023-01-15, the end becomes 2023-01-14.
            val end_Date       : LocalDate = if (full_End_Date<today) full_End_Date else today.minusDays(1)
            // Null means the station is already up to date. For example, if LatestDate is
            // yesterday, the start is today and the end is yesterday.
            if (start_Date>end_Date) return null
            val sDate_String : String = start_Date.format(DateTimeFormatter.ofPattern("yyyyMMdd"))
            val eDate_String : String = end_Date.format(DateTimeFormatter.ofPattern("yyyyMMdd"))
            dateRange_JSON.accumulate("StartDate", sDate_String)
            dateRange_JSON.accumulate("EndDate", eDate_String)
        }
        return dateRange_JSON
    }

// -----------------------------------------------------------------------------------------
    var WebAccess : cWebAccess = cWebAccess()
    val DataManager : cDataManager = cDataManager()
    /**
     * Shared request parameter objects, filled once by the SetParams functions in init and then
     * edited in place by CheckProcess and UpdateStationData.
     */
    val Params_WeatherDataRequest : JSONObject = JSONObject()
    val Params_WeatherDataUpload : JSONObject = JSONObject()
    val Params_StationDataRequest : JSONObject = JSONObject()
    val Params_StationDataUpdate : JSONObject = JSONObject()

    private fun SetParams_WeatherDataRequest() {
        Params_WeatherDataRequest.accumulate("serviceKey", "YOUR_SERVICE_KEY")
        // Asks for one page of 20 rows. A window from UpdateDate spans at most 15 days.
        Params_WeatherDataRequest.accumulate("numOfRows", 20)
        Params_WeatherDataRequest.accumulate("pageNo", 1)
        Params_WeatherDataRequest.accumulate("dataCd", "ASOS")
        Params_WeatherDataRequest.accumulate("dateCd", "DAY")
        Params_WeatherDataRequest.accumulate("startDt", "20100103")
        Params_WeatherDataRequest.accumulate("endDt", "20100103")
        Params_WeatherDataRequest.accumulate("stnIds", 100)
        Params_WeatherDataRequest.accumulate("RequestType", "loadWeatherData")
    }
    private fun SetParams_WeatherDataUpload() {
        Params_WeatherDataUpload.accumulate("RequestType", "uploadWeatherData")
    }
    /**
     * DataNumber defaults to 200 and is sent with the station-list request.
     */
    private fun SetParams_StationDataRequest(DataNumber: Int = 200) {
        Params_StationDataRequest.accumulate("DataNumber", DataNumber)
        Params_StationDataRequest.accumulate("RequestType", "loadWeatherStation")
    }
    private fun SetParams_StationDataUpdate() {
        Params_StationDataUpdate.accumulate("SNo", -1)
        Params_StationDataUpdate.accumulate("StationCode", -1)
        Params_StationDataUpdate.accumulate("RequestType", "updateWeatherStation")
    }
    @Throws(JSONException::class)
    fun GetWeatherData(ResponseString: String): ArrayList<JSONObject>? {
        // Uses its own cDataManager instead of the field, so it does not touch the collector's
        // state.
        val DataManager = cDataManager()
        val nodeXML = DataManager.String2XMLList(ResponseString, "response")
        val list_String = ArrayList<JSONObject>()
        if (nodeXML==null) return null
        val headerXML = DataManager.FindtheNodeList(nodeXML, "header")
        val listNodes = DataManager.FindtheNodeList(nodeXML, "items")
        if (listNodes!=null) {
            for (i in 0 until listNodes.length) {
                val item = listNodes.item(i) ?: return list_String
                if (item.nodeName == "item") {
                    val element = item.childNodes
                    val data = DataManager.XMLList2JSON(element)
                    if (data != null) list_String.add(data)
                }
                if (i==listNodes.length-1) return list_String
            }
            return list_String
        } else return list_String
    }
    /**
     * Maps each response field code, such as maxTa or sumRn, to a display label.
     */
    private fun SetWeatherItems() {
        WeatherItems.accumulate("stnId", "지점 번호")
        WeatherItems.accumulate("tm", "일자")
        WeatherItems.accumulate("avgTa", "평균 기온")
        WeatherItems.accumulate("minTa", "최저 기온")
        WeatherItems.accumulate("minTaHrmt", "최저 기온 시각")
        WeatherItems.accumulate("maxTa", "최고 기온")
        WeatherItems.accumulate("maxTaHrmt", "최대 기온 시각")
        WeatherItems.accumulate("mi10MaxRnHrmt", "10분 최다강수량 시각")
        WeatherItems.accumulate("hr1MaxRn", "1시간 최다강수량")
        WeatherItems.accumulate("hr1MaxRnHrmt", "1시간 최다 강수량 시각")
        WeatherItems.accumulate("sumRn", "일강수량")
        WeatherItems.accumulate("maxInsWs", "최대 순간풍속")
        WeatherItems.accumulate("maxInsWsWd", "최대 순간 풍속 풍향")
        WeatherItems.accumulate("maxInsWsHrmt", "최대 순간풍속 시각")
        WeatherItems.accumulate("maxWs", "최대 풍속")
        WeatherItems.accumulate("maxWsWd", "최대 풍속 풍향")
        WeatherItems.accumulate("maxWsHrmt", "최대 풍속 시각")
        WeatherItems.accumulate("avgWs", "평균 풍속")
        WeatherItems.accumulate("hr24SumRws", "풍정합")
        WeatherItems.accumulate("maxWd", "최대 풍향")
        WeatherItems.accumulate("avgTd", "평균 이슬점온도")
        WeatherItems.accumulate("minRhm", "최소 상대습도")
        WeatherItems.accumulate("minRhmHrmt", "평균 상대습도 시각")
        WeatherItems.accumulate("avgRhm", "평균 상대습도")
        WeatherItems.accumulate("avgPv", "평균 증기압")
        WeatherItems.accumulate("avgPa", "평균 현지기압")
        WeatherItems.accumulate("maxPs", "최고 해면 기압")
        WeatherItems.accumulate("maxPsHrmt", "최고 해면기압 시각")
        WeatherItems.accumulate("minPs", "최저 해면기압")
        WeatherItems.accumulate("minPsHrmt", "최저 해면기압 시각")
        WeatherItems.accumulate("avgPs", "평균 해면기압")
        WeatherItems.accumulate("ssDur", "가조시간")
        WeatherItems.accumulate("sumSsHr", "합계 일조 시간")
        WeatherItems.accumulate("hr1MaxIcsrHrmt", "1시간 최다 일사량 시각")
        WeatherItems.accumulate("hr1MaxIcsr", "1시간 최다 일사량")
        WeatherItems.accumulate("sumGsr", "합계 일사")
        WeatherItems.accumulate("ddMefs", "일 최심신적설")
        WeatherItems.accumulate("ddMefsHrmt", "일 최심신적설 시각")
        WeatherItems.accumulate("ddMes", "일 최심적설")
        WeatherItems.accumulate("ddMesHrmt", "일 최심적설 시각")
        WeatherItems.accumulate("sumDpthFhsc", "합계 3시간 신적설")
        WeatherItems.accumulate("avgTca", "평균 전운량")
        WeatherItems.accumulate("avgLmac", "평균 중하층운량")
        WeatherItems.accumulate("avgTs", "평균 지면온도")
        WeatherItems.accumulate("minTg", "최저 초상온도")
        WeatherItems.accumulate("avgCm5Te", "평균 5cm 지중온도")
        WeatherItems.accumulate("avgCm10Te", "평균10cm 지중온도")
        WeatherItems.accumulate("avgCm20Te", "평균 20cm 지중온도")
        WeatherItems.accumulate("avgCm30Te", "평균 30cm 지중온도")
        WeatherItems.accumulate("avgM05Te", "0.5m 지중온도")
        WeatherItems.accumulate("avgM10Te", "1.0m 지중온도")
        WeatherItems.accumulate("avgM15Te", "1.5m 지중온도")
        WeatherItems.accumulate("avgM30Te", "3.0m 지중온도")
        WeatherItems.accumulate("avgM50Te", "5.0m 지중온도")
        WeatherItems.accumulate("sumLrgEv", "합계 대형증발량")
        WeatherItems.accumulate("sumSmlEv", "합계 소형증발량")
        WeatherItems.accumulate("n99Rn", "9-9강수")
        WeatherItems.accumulate("iscs", "일기현상")
        WeatherItems.accumulate("sumFogDur", "안개 계속 시간")
    }
    val Params1 : cWeatherInput = cWeatherInput(
            "YOUR_SERVICE_KEY",
            20, 1, "XML", "ASOS",
            "DAY", "20100101", "220100103", 100)
    var StationList : JSONArray = JSONArray()
    var WeatherItems : JSONObject = JSONObject()
    var StationIndex : Int = 0
    var StationNumber : Int = 0
    /**
     * Kotlin runs property initializers and init blocks in declaration order. The Params objects
     * and WeatherItems must already exist when these calls run, so this block has to stay below
     * them.
     */
    init {
        SetParams_WeatherDataRequest()
        SetParams_WeatherDataUpload()
        SetParams_StationDataRequest()
        SetParams_StationDataUpdate()
        SetWeatherItems()
    }
}
