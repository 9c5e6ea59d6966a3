/*
 * Loads and parses price histograms. loadHistogram and loadCount both pass the current state to
 * load, together with an IO that runs a price histogram request built from the filter and auth
 * data and decodes the body with parseHistogramInfo. The two differ only in which AppEvent wraps
 * the result. parseHistogramInfo maps data.counts into Counts, Histogram and Bucket objects and
 * turns any failure into PropError.Parsing.
 */
@file:JvmName("HistogramKt")

package filter

import api.PropError
import api.getHistogram

import common.extensions.log

import functional.Either
import functional.IO
import functional.State
import functional.error
import functional.io
import functional.value

import http.Http
import http.HttpError

import json.ElementNotParsed
import json.Json
import json.JsonNotParsed
import json.get
import json.array
import json.int
import json.string

import model.FilterItem
import model.HistogramParam

import okhttp3.Response

import unnamed.load
import unnamed.runHttp

import app.AppEvent

import login.ApiData
import login.InstanceId
import login.LoginType

fun loadHistogram(
        histogram: State<PropError, HistogramInfo>?,
        filter: Map<String, FilterItem>,
        http: (Http) -> Either<HttpError, Response>,
        auth: Triple<ApiData, InstanceId, LoginType>
): Pair<State.Loading, IO<AppEvent>> =
        load(histogram, io<AppEvent> {
            // The request is for price with a single HistogramParam("price", "param1", 5000). The
            // result, success or error, is wrapped in ObservHistogram.
            AppEvent.ObservHistogram(
                    runHttp(getHistogram("price", listOf(HistogramParam("price", "param1", 5000)), filter, auth), http, ::parseHistogramInfo)
            )
        })

fun loadCount(
        histogram: State<PropError, HistogramInfo>?,
        filter: Map<String, FilterItem>,
        http: (Http) -> Either<HttpError, Response>,
        auth: Triple<ApiData, InstanceId, LoginType>
): Pair<State.Loading, IO<AppEvent>> =
        load(histogram, io<AppEvent> {
            // This is the same request as in loadHistogram, but the result goes out as
            // ObservFilterCount, so a different event handles it.
            AppEvent.ObservFilterCount(
                    runHttp(getHistogram("price", listOf(HistogramParam("price", "param1", 5000)), filter, auth), http, ::parseHistogramInfo)
            )
        })

/**
 * Bucket.value is read from doc_count, so for example {"key":5000,"doc_count":3} becomes
 * Bucket(5000, 3).
 */
fun parseHistogramInfo(json: Json): Either< PropError, HistogramInfo > {
    val parsed: Either<JsonNotParsed, HistogramInfo> = try{
        // The nesting follows the JSON: each counts entry becomes a Counts, each of its histogram
        // entries a Histogram, and each bucket a Bucket. Any missing field at any level fails the
        // whole parse.
        value(HistogramInfo (
            code        = json["code"].int,
            status      = json["status"].string,
            data        = json["data"]["counts"].array.map{data ->
                Counts(
                        name    = data["name"].string,
                        count   = data["count"].int,
                        histogram = data["histogram"].array.map{histogram ->
                            Histogram (
                                    name = histogram["name"].string,
                                    buckets = histogram["buckets"].array.map{bucket ->
                                        Bucket (
                                                key = bucket["key"].int,
                                                value = bucket["doc_count"].int
                                        )
                                    }
                            )
                        }
                )
            }
        ))
    }catch (e: ElementNotParsed){
        // A missing message becomes an empty cause string.
        error( JsonNotParsed(json.toString(), e.message ?: "") )
    } catch (e:Exception){
        // Any other exception keeps its class and message in the cause.
        error( JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}") )
    }
    // Parsing failures are logged and reported as PropError.Parsing
    return when (parsed) {
        is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
        is Either.Value -> parsed
    }
}
