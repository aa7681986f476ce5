/*
 * Holds a response header's result code and result message as plain values.
 */
package com.pelrevo.i2b.weatherdata

data class cWeatherHeaderInfo(
    val resultCode: Int,
    val resultMsg: String) {
}
