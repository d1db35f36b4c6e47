/*
 * Adapts a library HttpRequest into a Volley request whose result is an HttpResponse carrying a
 * typed body. Volley reads the body, content type and headers from the wrapped request, then calls
 * parseNetworkResponse on the raw bytes. parseNetworkResponse converts the bytes to the type named
 * by responseClass. Both success and error results are handed to the HttpResponseListener from a
 * new coroutine on the IO context. The error listener passed to the Volley constructor does
 * nothing, so every failure reaches the listener through deliverError.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

internal class VolleyHttpRequest<T> internal constructor(
    private val request: HttpRequest,
    internal val listener: HttpResponseListener<T>,
    private val responseClass: Class<T>,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler?,
    private val logger: Logger?,
    private val gson: Gson,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    telemetryService: TelemetryService
) : Request<HttpResponse<T>>(request.method.ordinal, request.url, {
    // Do nothing as we handle errors in [deliverError] method
}) {

    // A retrying policy is installed only when the request asks for retries; otherwise Volley's
    // default retry policy stays in place.
    init {
        if (request.shouldRetryRequest) {
            setRetryPolicy(VolleyRetryPolicy(telemetryService = telemetryService))
            setShouldRetryConnectionErrors(true)
            setShouldRetryServerErrors(true)
        }
    }

    // Results are handed to the listener from a new coroutine on the IO context, not on the thread
    // Volley delivers on. A null error never reaches the listener. A status code is passed only
    // when the server actually sent a response.
    override fun deliverError(error: VolleyError?) {
        CoroutineScope(ioCoroutineContext).launch {
            error?.let {
                val httpStatusCode = it.networkResponse?.statusCode
                val stackTrace = it.stackTraceToString()
                if (httpStatusCode != null) {
                    listener.onFailure(stackTrace, httpStatusCode)
                } else {
                    listener.onFailure(stackTrace)
                }
            }
        }
    }

    // A missing body or content block gives an empty array. The text is encoded with the platform
    // default charset, whatever charset the content type names.
    override fun getBody(): ByteArray = request.body?.contentBlock?.invoke()?.toByteArray(
        Charset.defaultCharset()
    ) ?: ByteArray(0)

    // With no body or no declared type, Volley's own default content type is used.
    override fun getBodyContentType(): String = request.body?.contentType ?: super.getBodyContentType()

    override fun getHeaders(): Map<String, String> = request.headers

    override fun parseNetworkResponse(response: NetworkResponse?): Response<HttpResponse<T>> {
        // A null response, or any exception thrown while parsing, becomes a ParseError. Volley
        // then calls deliverError instead of deliverResponse. The exception is also reported as
        // non-fatal.
        return try {
            (
                response?.let {
                    logger?.debug(TAG) { "parseNetworkResponse() called; response: ${it.data}" }
                    Response.success(
                        HttpResponse(
                            it.statusCode,
                            it.headers,
                            parseNetworkResponse(it, responseClass)
                        ),
                        HttpHeaderParser.parseCacheHeaders(it)
                    )
                }
                ) ?: Response.error(ParseError(response))
        } catch (e: Exception) {
            liUncaughtExceptionHandler?.reportNonFatalAndThrowInDebug(type = TAG, ex = e)
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: HttpResponse<T>) {
        CoroutineScope(ioCoroutineContext).launch {
            listener.onSuccess(response)
        }
    }

    // The order of the branches decides the type. isInstance(String()) is true for String and for
    // its supertypes, so a responseClass of Any or CharSequence takes the String branch. Any class
    // matched by no branch gets a ByteArrayInputStream over the body.
    @Suppress("UNCHECKED_CAST")
    private fun parseNetworkResponse(
        response: NetworkResponse,
        responseClass: Class<T>
    ): T? {
        return when {
            responseClass.isInstance(String()) -> {
                logger?.debug(TAG) { "Parsing response as String" }
                String(response.data) as T
            }
            responseClass.isInstance(JSONObject()) -> {
                logger?.debug(TAG) { "Parsing response as JSONObject" }
                // An empty body yields a null result instead of letting JSONObject throw on empty
                // text.
                String(response.data)
                    .takeIf { it.isNotEmpty() }
                    ?.let { JSONObject(it) as T }
            }
            DataModel::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(TAG) { "Parsing response as ${responseClass.simpleName} data model" }
                gson.run { fromJson(String(response.data), responseClass) }
            }
            ByteArray::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(TAG) { "Parsing response as ByteArray" }
                response.data as? T
            }
            else -> {
                logger?.debug(TAG) { "Parsing response as ByteArrayInputStream" }
                ByteArrayInputStream(response.data) as T
            }
        }
    }

    private companion object {
        const val TAG = "VolleyHttpRequest"
    }
}
