/*
 * Dispatches messages posted to this Handler by their what code. Only the weather upload code does
 * any work: it casts the message object to cRequestInfo and passes its page address and parameters
 * to cWebAccess.Request_POST. That call runs on the thread whose looper was current when the
 * handler was built. The other four codes only log.
 */
package com.pelrevo.i2b.weatherdata

import android.os.Handler
import android.os.Message
import android.util.Log

class UploadHandler: Handler() {
    companion object{
        const val TAG: String = "UploadHandler"
        const val MSG_UPLOADWEATHERDATA: Int = 1
        const val MSG_LOADWEATHERDATA: Int = 2
        const val MSG_UPLOADSTATIONDATA: Int = 3
        const val MSG_UPDATESTATIONDATA: Int = 4
        const val MSG_LOADSTATIONDATA: Int = 5
    }

    override fun handleMessage(msg: Message){
        when (msg.what) {
            MSG_UPLOADWEATHERDATA -> {
                Log.d(TAG, "Upload Weather data")
                // For this code, msg.obj must be a cRequestInfo. Any other object, or null, throws
                // here before the request is made.
                var msg_this: cRequestInfo = msg.obj as cRequestInfo
                var webaccess: cWebAccess = cWebAccess()
                webaccess.Request_POST(msg_this.pageAddress, msg_this.Params)
                Log.d(TAG, "[Data]"+msg_this.toString())
            }
            MSG_LOADWEATHERDATA -> {
                Log.d(TAG, "Load Weather data")

            }
            MSG_UPLOADSTATIONDATA -> {
                Log.d(TAG, "Upload Station data")

            }
            MSG_UPDATESTATIONDATA -> {
                Log.d(TAG, "Update Station data")

            }
            MSG_LOADSTATIONDATA -> {
                Log.d(TAG, "Load Station data")

            }
        }
    }
}
