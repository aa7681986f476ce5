package com.pelrevo.i2b.weatherdata

private val serviceKey: String = "YOUR_SERVICE_KEY"
private val baseURL_uploadWeatherData =  "https://www.weather-upload.example/Test/WeatherData21.php"
private val baseURL_updateStationData =  "https://www.weather-upload.example/Test/WeatherData21.php"
private val baseURL_loadWeatherData = "http://apis.data.go.kr/1360000/AsosDalyInfoService/getWthrDataList"
private val baseURL_loadStationData = "https://www.weather-upload.example/Test/WeatherData21.php"
