/*
 * Groups the query parameters for a weather request, from service key and paging through date
 * range to station id.
 */
package com.pelrevo.i2b.weatherdata

data class cWeatherInput(
    val serviceKey: String,
    val numOfRows: Int,
    val pageNo: Int,
    val dataType: String,
    val dataCd: String,
    val dateCd: String,
    val startDt: String,
    val endDt: String,
    val stnIds: Int
) {
}
