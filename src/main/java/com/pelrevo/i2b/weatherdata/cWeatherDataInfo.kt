/*
 * Holds the paging fields of a weather response: row count, page, total count, and data type.
 */
package com.pelrevo.i2b.weatherdata

data class cWeatherDataInfo(
    val numOfRows: Int,
    val pageNo: Int,
    val totalCount: Int,
    val dataType: String
) {}
