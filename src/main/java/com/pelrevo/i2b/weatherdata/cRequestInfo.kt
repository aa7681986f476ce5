/*
 * Pairs a page address with the JSON parameters that UploadHandler posts to it.
 */
package com.pelrevo.i2b.weatherdata

import org.json.JSONObject

data class cRequestInfo(val pageAddress: String, val Params: JSONObject){
}
