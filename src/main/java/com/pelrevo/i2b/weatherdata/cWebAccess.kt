/*
 * Sends HTTP requests with OkHttp and exposes the outcome through two shared fields. Request_POST
 * sends the JSON object's entries as a form body, and Request_GET appends them to the URL as a
 * URL-encoded query string. Both reset the fields, enqueue the call asynchronously and return at
 * once; a callback later stores the body text and marks completion.
 */
package com.pelrevo.i2b.weatherdata

import android.util.Log

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class cWebAccess {
    /**
     * Reset to "-" before each request and left at "-" when the request fails, so "-" means no
     * body was received.
     */
    @Volatile var ResponseString: String = "-"
    @Volatile var IsResponded: Boolean = false

    fun Request_POST(pageAddress: String, params: JSONObject) {
        Log.d("[Param-20]", params.toString())

        MediaType.parse("application/json; charset=utf-8")

        // 폼 형식으로 포스팅
        val builder = FormBody.Builder()
        for (key in params.keys()) {
            // getString turns numbers and booleans into their text form before they are added as
            // form fields.
            builder.add(key, params.getString(key))
        }

        val body = builder.build()


        val request = Request.Builder().url(pageAddress).post(body).build()

        // The fields are reset before enqueue so the reset cannot overwrite a result already
        // stored by this call's callback.
        ResponseString = "-"
        IsResponded = false
        // okHttpClient를 통해 request 요청
        OkHttpClient().newCall(request).enqueue(object: Callback {      // 비동기

            override fun onFailure(call: Call, e: IOException) {
                // 요청 실패 시
                Log.d("요청 실패", e.toString())
                IsResponded = true
            }

            override fun onResponse(call: Call, response: Response) {
                // 응답 수신 시
                ResponseString = response.body()?.string().toString()
                Log.d("[Response]",ResponseString)
                IsResponded = true
            }
        })

        Log.d("[REQ-POST]","request : ${request.toString()}")
    }

    // 파라미터를 쿼리스트링으로 붙여 GET 요청
    @Throws(JSONException::class)
    fun Request_GET(pageAddress: String, params: JSONObject) {
        var query: String = "?"
        for (key in params.keys()) {
            // Every pair ends with "&", so {"a":"1 2"} gives "?a=1+2&", and empty params leave
            // only "?"; keys are not encoded.
            query += "${key}=${URLEncoder.encode(params.getString(key), "UTF-8")}&"
        }

        val request: Request = Request.Builder()
            .url("${pageAddress}${query}")
            .build()
        val client = OkHttpClient()

        ResponseString = "-"
        IsResponded = false

        Log.d("[REQ-GET]", "request : ${request.toString()}")
        client.newCall(request).enqueue(object : Callback {     // 비동기 요청

            override fun onFailure(call: Call, e: IOException) {
                // 요청 실패 시
                Log.d("요청 실패", e.toString())
                IsResponded = true
            }
            override fun onResponse(call: Call, response: Response) {
                // 응답 수신 시
                val body: String? = response.body()?.string()
                Log.d("[RES-G]", "response : ${body}")
                // A null body becomes the text "null" through the template.
                ResponseString = "${body}"
                IsResponded = true
            }
        })
    }
}
