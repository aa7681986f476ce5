/*
 * Holds the weather-data endpoint address as a constructor default, so a plain cBaseURL() supplies
 * it.
 */
package com.pelrevo.i2b.weatherdata

class cBaseURL(val loadWeatherData: String = "http://apis.data.go.kr/1360000/AsosDalyInfoService/getWthrDataList"
    ){

}
