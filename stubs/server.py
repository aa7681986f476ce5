#!/usr/bin/env python3
"""Stand-in for the two servers the app talks to, which can't be had here; stubs/start runs it.

- POST /Test/WeatherData21.php: the project's weather-data server. Its stations come from
  stations.csv; uploaded records and LatestDate updates live as long as this process.
- GET /1360000/AsosDalyInfoService/getWthrDataList: the public ASOS daily-weather API, answering
  from weather.csv.
Both are served on 127.0.0.1, with TLS on port 443 and plain HTTP on port 80. Every stored record,
station update and API query is printed to the log (stubs/run/server.log).
"""
import csv
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
WEATHER_DATA_PATH = "/Test/WeatherData21.php"
ASOS_PATH = "/1360000/AsosDalyInfoService/getWthrDataList"
ASOS_PARAMS = ("serviceKey", "numOfRows", "pageNo", "dataCd", "dateCd", "startDt", "endDt", "stnIds")


def read_csv(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return list(csv.DictReader(line for line in f if not line.startswith("#")))


stations = [dict(s, SNo=int(s["SNo"]), StationCode=int(s["StationCode"])) for s in read_csv("stations.csv")]
records = read_csv("weather.csv")
stored = {}
lock = threading.Lock()


def log(text):
    print(text, flush=True)


def weather_data(form):
    """Answers one form of the weather-data server with (status, JSON object)."""
    kind = form.get("RequestType")
    with lock:
        if kind == "loadWeatherStation":
            return 200, {"Results": stations[:int(form.get("DataNumber", "0"))]}
        if kind == "uploadWeatherData":
            record = {k: v for k, v in form.items() if k != "RequestType"}
            stored[(record.get("stnId"), record.get("tm"))] = record
            log("uploadWeatherData " + json.dumps(record, ensure_ascii=False))
            return 200, {"Result": "OK"}
        if kind == "updateWeatherStation":
            for station in stations:
                if str(station["SNo"]) == form.get("SNo") and str(station["StationCode"]) == form.get("StationCode"):
                    station["LatestDate"] = form.get("LatestDate")
                    log("updateWeatherStation " + json.dumps(station, ensure_ascii=False))
                    return 200, {"Result": "OK"}
            return 404, {"Error": "no station SNo %s, StationCode %s" % (form.get("SNo"), form.get("StationCode"))}
    return 400, {"Error": "unknown RequestType %s" % kind}


def asos(query):
    """Answers the daily-weather API as its XML text."""
    missing = [p for p in ASOS_PARAMS if not query.get(p)]
    if missing:
        return header("11", "NO_MANDATORY_REQUEST_PARAMETERS_ERROR")
    try:
        rows, page = int(query["numOfRows"]), int(query["pageNo"])
    except ValueError:
        return header("10", "INVALID_REQUEST_PARAMETER_ERROR")
    found = [r for r in records if r["stnId"] == query["stnIds"]
             and query["startDt"] <= r["tm"].replace("-", "") <= query["endDt"]]
    if not found:
        return header("03", "NODATA_ERROR")
    items = "".join("<item>%s</item>" % "".join("<%s>%s</%s>" % (k, escape(v), k) for k, v in r.items())
                    for r in found[(page - 1) * rows:page * rows])
    return header("00", "NORMAL_SERVICE", "<body><dataType>XML</dataType><items>%s</items><numOfRows>%d</numOfRows>"
                  "<pageNo>%d</pageNo><totalCount>%d</totalCount></body>" % (items, rows, page, len(found)))


def header(code, message, body=""):
    return ('<?xml version="1.0" encoding="UTF-8" standalone="yes"?><response><header><resultCode>%s</resultCode>'
            "<resultMsg>%s</resultMsg></header>%s</response>" % (code, message, body))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if urlsplit(self.path).path != WEATHER_DATA_PATH:
            return self.answer(404, "text/plain", "not found")
        length = int(self.headers.get("Content-Length", "0"))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
        status, answer = weather_data(form)
        self.answer(status, "application/json; charset=utf-8", json.dumps(answer, ensure_ascii=False))

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != ASOS_PATH:
            return self.answer(404, "text/plain", "not found")
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        log("getWthrDataList " + json.dumps(query, ensure_ascii=False))
        self.answer(200, "text/xml; charset=utf-8", asos(query))

    def answer(self, status, content_type, text):
        data = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main(cert, key):
    plain = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    secure = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    log("serving on 127.0.0.1:80 and :443")
    secure.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
