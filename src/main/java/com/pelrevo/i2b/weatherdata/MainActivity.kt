/*
 * Loads a list of weather stations by POST when the screen opens, then fills the spinner once a
 * one-second poll sees the response. A date chosen in a DatePickerDialog is kept in cal. The
 * GetWeather button sends a GET request for the selected station and that single day. A second
 * poll parses that XML reply and shows the first item's values in the RecyclerView. Both loads
 * share one cWebAccess instance, read through its IsResponded and ResponseString. Start and Stop
 * run a separate one-second timer that drives cWeatherDataCollector and toasts its upload
 * messages.
 */
package com.pelrevo.i2b.weatherdata

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.timer
import org.json.JSONObject
import org.w3c.dom.Node
import org.w3c.dom.NodeList

private val serviceKey: String = "YOUR_SERVICE_KEY"
private val baseURL_uploadWeatherData =  "https://www.weather-upload.example/Test/WeatherData21.php"
private val baseURL_updateStationData =  "https://www.weather-upload.example/Test/WeatherData21.php"
/**
 * Endpoint for LoadWeatherData's GET; its query comes from Params_WeatherDataRequest plus stnIds,
 * startDt and endDt.
 */
private val baseURL_loadWeatherData = "http://apis.data.go.kr/1360000/AsosDalyInfoService/getWthrDataList"
private val baseURL_loadStationData = "https://www.weather-upload.example/Test/WeatherData21.php"

class MainActivity : AppCompatActivity() {

    lateinit var Btn_Start : Button
    lateinit var Btn_GetWeather : Button
    /**
     * Assigned in onCreate and later dereferenced with !!, so handlers touching these must run
     * after onCreate.
     */
    var Btn_Stop : Button? = null
    var Btn_Cancel : Button? = null
    var Sp_StationList : Spinner? = null
    var ET_Date : EditText? = null

    /**
     * Milliseconds, shared by all three timers: the first tick runs at once, then one every 1000
     * ms.
     */
    val DELAY = 0
    val PERIOD = 1000
    val handler : Handler = UploadHandler()
    lateinit var WeatherDataCollector : cWeatherDataCollector
    /**
     * This single Timer is cancelled once the station list arrives. A cancelled java.util.Timer
     * throws IllegalStateException on any later schedule call.
     */
    val mTimer = Timer()
    @Volatile var IsTimerCanceled = false
    /**
     * Holds the Timer made by kotlin.concurrent.timer so TimerStop and onDestroy can cancel it;
     * null until Start is first pressed.
     */
    var mCollectorTimer : Timer? = null
    /**
     * The selected date, shared by the date picker, the date text and the weather request; it
     * starts as the current date.
     */
    val cal : Calendar = Calendar.getInstance()

    val WebAccess = cWebAccess()
    val DataManager = cDataManager()

    /**
     * Spinner positions index this list directly, because the spinner entries are added in the
     * same order; it is filled on the station timer's thread.
     */
    var StationList : ArrayList<JSONObject> = ArrayList()
    var WeatherValueList : ArrayList<cWeatherValueInfo> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        Btn_Start = findViewById(R.id.btn_start)
        Btn_Stop = findViewById(R.id.btn_stop)
        Btn_Cancel = findViewById(R.id.btn_cancel)
        Sp_StationList = findViewById(R.id.sp_stationlist)
        ET_Date = findViewById(R.id.et_date)

        // Start and Stop are toggled together by TimerStart and TimerStop, so only one of them is
        // enabled at a time.
        Btn_Start.isEnabled = true
        Btn_Stop!!.isEnabled = false

        Btn_GetWeather = findViewById(R.id.btn_getWeather)


        WeatherDataCollector= cWeatherDataCollector()

        Btn_Start.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Cleared before starting, or the new timer's first tick would see the flag left
                // by Stop and cancel itself.
                IsTimerCanceled = false
                TimerStart()
            }
        })
        Btn_Stop!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                TimerStop()
            }
        })

        val dateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int,
                                   dayOfMonth: Int) {
                cal.set(Calendar.YEAR, year)
                // DatePicker months are zero-based, the same as Calendar.MONTH, so the value is
                // stored unchanged.
                cal.set(Calendar.MONTH, monthOfYear)
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                Log.d("[Day]", dayOfMonth.toString())
                updateDateInView()
            }
        }

        ET_Date!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                DatePickerDialog(this@MainActivity,
                    dateSetListener,
                    // open the picker at the currently selected date
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)).show()
            }
        })


        var spinner = findViewById<Spinner>(R.id.sp_stationlist)

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Looks up the station by spinner position; the toast shows StationName even
                // though the entries are labelled with RegionName.
                Toast.makeText(this@MainActivity,StationList[position].getString("StationName"),Toast.LENGTH_LONG).show()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("Not yet implemented")
            }
        }

        Btn_GetWeather.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                LoadWeatherData()
            }
        })

        // The spinner stays empty until TimerStart_Station sees the response to this request.
        LoadStationList()

    }

    private fun updateDateInView() {
        val myFormat = "yyyy.MM.dd"
        // Gives a dotted four-digit year, two-digit month and two-digit day; LoadWeatherData
        // formats the same cal separately without dots.
        val dateFormat = SimpleDateFormat(myFormat, Locale.KOREA)
        ET_Date!!.setText(dateFormat.format(cal.getTime()))
    }
    fun TimerStart(){
        Btn_Start.isEnabled = false
        Btn_Stop!!.isEnabled = true
        // Each call creates a new Timer thread; disabling Start above stops a second click from
        // adding a parallel collector.
        mCollectorTimer = timer(period = PERIOD.toLong(), initialDelay = DELAY.toLong()){
            // cancel() stops later runs; leaving this tick too keeps Stop from making a request.
            if(IsTimerCanceled){
                this.cancel()
                return@timer
            }
            WeatherDataCollector.CheckProcess()
            // Read on the timer thread and captured for the UI thread; null means there is nothing
            // to toast.
            var s : String? = WeatherDataCollector.GetUploadedInfo()
            runOnUiThread {
                if (s != null) {
                    Toast.makeText(applicationContext,s,Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    fun TimerStart_Station(){
        // Polls every second and returns early until the POST has answered; the first tick after
        // the answer does all the work and cancels the timer.
        mTimer.scheduleAtFixedRate(object : TimerTask(){

            override fun run() {
                if(!WebAccess.IsResponded) return
                mTimer.cancel()
                // A null result, meaning no parsable "Results" array, ends the work with a toast
                // and leaves the spinner empty.
                val StationArray = DataManager.String2JSONArray(WebAccess.ResponseString,"Results")
                if(StationArray == null){
                    runOnUiThread {
                        Toast.makeText(applicationContext,"[?]No Station",Toast.LENGTH_LONG).show()
                    }
                    return
                }
                var length = StationArray.length()
                Log.d ("[Station Number]", "$length")
                // With length 0 the range is empty, so the spinner gets an empty adapter.
                for(i in 0..length-1){
                    // Each element is re-parsed from its string form into its own JSONObject.
                    val station = JSONObject(StationArray.get(i).toString())
                    StationList.add(station)
                }
                runOnUiThread(object : Runnable{
                    override fun run() {
                        var spinnerArray = ArrayList<String>()
                        val spinnerArrayAdapter = ArrayAdapter(this@MainActivity,android.R.layout.simple_spinner_dropdown_item,spinnerArray)
                        for(station in StationList){
                            spinnerArray.add(station.getString("RegionName"))
                        }
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        var sItems = findViewById<Spinner>(R.id.sp_stationlist)
                        sItems.adapter = spinnerArrayAdapter

                        sItems.prompt = "기상대 위치"
                    }

                })
            }

        },DELAY.toLong(),PERIOD.toLong())
    }
    /**
     * The timer is not stored, so TimerStop and onDestroy do not reach it; it cancels itself on
     * the first tick after the response.
     */
    fun TimerStart_Weather(){
        timer(period = PERIOD.toLong(), initialDelay = DELAY.toLong()){
            // no-op UI tick on every poll
            runOnUiThread {}
            if(!WebAccess.IsResponded) return@timer
            this.cancel()
            // The reply "-" is treated as no data and ends quietly.
            if(WebAccess.ResponseString == "-") return@timer
            // Each parse step yields null on failure, and the elvis returns from this tick; the
            // timer is already cancelled, so nothing retries.
            val response = DataManager.String2XMLList(WebAccess.ResponseString, "response") ?: return@timer
            val headerList = DataManager.FindtheNodeList(response, "header") ?: return@timer
            val header = DataManager.XMLList2JSON(headerList) ?: return@timer

            Log.d("[Header]", header.getString("resultCode") + ", " + header.getString("resultMsg"))
            // Any resultCode other than "00" ends here after the header is logged.
            if(header.getString("resultCode") != "00") return@timer


            val itemList : NodeList = DataManager.FindtheNodeList(response,"items") ?: return@timer
            val ItemArray : ArrayList<JSONObject> = ArrayList()
            val iLength = itemList.length
            for(i: Int in 0..iLength-1){
                val node : Node = itemList.item(i)
                // Only element children named "item" are converted; other children, such as
                // whitespace text nodes, are skipped.
                if(node.nodeName == "item") {
                    val item =
                        DataManager.XMLList2JSON(node.childNodes) ?: continue
                    Log.d("[Item-$i]", item.toString())
                    ItemArray.add(item)
                }
            }


            runOnUiThread(object : Runnable{
                override fun run() {
                    val mList : ArrayList<cWeatherValueInfo> = ArrayList()
                    // A fresh collector used only to map item keys to display names through
                    // WeatherItems.
                    var WDC = cWeatherDataCollector()
                    // Only the first item is shown; with no item the list is left as it was.
                    var Item: JSONObject = ItemArray.getOrNull(0) ?: return
                    for(aKey: String in Item.keys()){
                        // Every key in the item must exist in WeatherItems, since
                        // JSONObject.getString throws JSONException for a missing key.
                        var Valuename = WDC.WeatherItems.getString(aKey)
                        var Value = Item.getString(aKey)
                        mList.add(cWeatherValueInfo(Valuename,Value))
                        Log.d("aKey",aKey)
                        Log.d("Valuename : ",WDC.WeatherItems.getString(aKey))
                        Log.d("Value : ",Item.getString(aKey))
                    }
                    val adapter = cWeatherValueAdapter(mList)
                    var recyclerview = findViewById<RecyclerView>(R.id.recyclerView)
                    recyclerview.adapter = adapter
                }

            })

        }
    }
    fun TimerStop(){
        // Cancelling the Timer stops future ticks; the flag set below also makes a tick already
        // underway return early.
        mCollectorTimer?.cancel()
        Btn_Start.isEnabled = true
        Btn_Stop!!.isEnabled = false
        // The collector timer's ticks check this flag too.
        IsTimerCanceled = true
        // Replaced so the next Start begins from a new collector's state instead of the stopped
        // one's.
        WeatherDataCollector= cWeatherDataCollector()
    }
    override fun onDestroy() {
        // Only the collector timer is cancelled here; the station and weather polls end themselves
        // once a response arrives.
        mCollectorTimer?.cancel()
        super.onDestroy()
    }

    private fun LoadStationList(){
        var postData : JSONObject = JSONObject()
        // Request body for the station list, asking for up to 200 entries by the DataNumber field.
        postData.put("RequestType", "loadWeatherStation")
        postData.put("DataNumber",200)


        WebAccess.Request_POST("https://weather-data.example/Test/WeatherData21.php",postData)
        // Polling starts after the request is sent and waits on WebAccess.IsResponded.
        TimerStart_Station()
    }

    private fun LoadWeatherData(){
        val Sp_StationList : Spinner = findViewById(R.id.sp_stationlist)
        val SelectedPosition : Int = Sp_StationList.selectedItemPosition
        // Nothing is selected before the station list has loaded, or when it came back empty.
        if (SelectedPosition == AdapterView.INVALID_POSITION) return
        Log.d("LoadWeatherData()","SelectedPosition : ${StationList[SelectedPosition].toString()}")

        // stnIds takes the station's numeric code, read as an int from the selected StationList
        // entry.
        val StationCode = StationList[SelectedPosition].getInt("StationCode")
        // The same yyyyMMdd string is used as start and end below, so exactly one day is
        // requested.
        val Date = SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(cal.getTime())

        // Taken from a new cWeatherDataCollector rather than from the one the Start timer uses.
        var params_WeatherDataRequest : JSONObject = cWeatherDataCollector().Params_WeatherDataRequest

        params_WeatherDataRequest.put("stnIds", StationCode)
        params_WeatherDataRequest.put("startDt",Date)
        params_WeatherDataRequest.put("endDt",Date)
        WebAccess.Request_GET(baseURL_loadWeatherData,params_WeatherDataRequest)
        // Polling starts after the GET is sent and reads the same shared WebAccess.
        TimerStart_Weather()
    }
}
