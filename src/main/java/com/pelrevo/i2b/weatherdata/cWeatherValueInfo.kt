/*
 * Pairs one named weather value with its text value.
 */
package com.pelrevo.i2b.weatherdata

data class cWeatherValueInfo(
    val valuename: String,
    val value: String
)
