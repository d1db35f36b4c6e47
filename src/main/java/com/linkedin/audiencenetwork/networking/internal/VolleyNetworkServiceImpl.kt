/*
 * Uses a Volley request queue to send HTTP requests and uses its cache as a key-value store for
 * data models encoded as JSON. The lateinit dependencies must be supplied through inject before
 * any other method runs, or Kotlin throws UninitializedPropertyAccessException. initialize starts
 * the queue on the IO context under the injected mutex and reports the result on the main context.
 * shutdown later clears the flag and stops the queue. execute wraps each request in a
 * VolleyHttpRequest and lets the interceptors veto it before it is queued.
 */
package com.linkedin.audiencenetwork.networking.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.android.volley.Cache
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import java.io.File
import kotlin.coroutines.CoroutineContext

/**
 * Volley Implementation of [NetworkService].
 *
 * @param appContext The android application context
 * @param gson The [Gson] instance used for JSON serialization and deserialization
 * @param defaultCoroutineContext [CoroutineContext] for default work
 * @param ioCoroutineContext [CoroutineContext] for IO operations
 * @param mainCoroutineContext [CoroutineContext] for scheduling work on the main thread
 */
internal class VolleyNetworkServiceImpl(
  private val appContext: Context,
  private val gson: Gson,
  @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext,
  @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
  @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext
) : NetworkService {

  companion object {
    private const val TAG = "VolleyNetworkServiceImpl"
  }

  /**
   * Volatile because the initialize and shutdown coroutines write it on the IO context, while
   * isInitialized may read it from any thread.
   */
  @Volatile
  @VisibleForTesting
  internal var isVolleyNetworkServiceInitialized = false

  // This network service relies on Volley to manage a cache. The queue is created stopped, in
  // Volley's own cache folder; initialize starts it.
  private val queue: RequestQueue =
    RequestQueue(DiskBasedCache(File(appContext.cacheDir, "volley")), BasicNetwork(HurlStack()))

  private lateinit var clock: Clock

  private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler

  private lateinit var logger: Logger

  private lateinit var telemetryService: TelemetryService

  /**
   * Serializes initialize calls so that only the first one checks the preference and starts the
   * queue.
   */
  private lateinit var mutex: Mutex

  internal fun inject(
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    logger: Logger,
    telemetryService: TelemetryService,
    mutex: Mutex,
    clock: Clock,
  ) {
    this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
    this.logger = logger
    this.telemetryService = telemetryService
    this.mutex = mutex
    this.clock = clock
  }

  /**
   * Returns null when the key is absent, the entry's ttl has passed or it has no data. A
   * SerializationException is reported and turned into null, while any other exception reaches the
   * caller. The bytes are decoded with the default charset, which matches the toByteArray used by
   * putDataModelInCache.
   */
  override fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T? {
    try {
      return queue.cache.get(key)?.takeIf { it.ttl >= clock.getCurrentTimestamp().timestampInMillis }?.data?.let {
        Json.decodeFromString(deserializer, String(it))
      }
    } catch (e: SerializationException) {
      liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(TAG, null, e)
      return null
    }
  }

  /**
   * If two calls overlap, the second waits for the lock, finds the flag already true, and only
   * logs. Both callbacks receive true, because the else branch always sets the flag.
   */
  override fun initialize(complete: (success: Boolean) -> Unit) {
    CoroutineScope(context = ioCoroutineContext).launch {
      logger.debug(TAG) { "initialize() called" }
      mutex.withLock {
        if (isVolleyNetworkServiceInitialized) {
          logger.debug(TAG) { "Already initialized!" }
        } else {
          var scenario = ""
          val sharedPreferences =
            appContext.getSharedPreferences(
              "init_for_shutdown_shared_preferences",
              Context.MODE_PRIVATE
            )
          val isInitializationForShutdown =
            sharedPreferences.getBoolean("initialization_for_shutdown", false)
          // When the stored flag is true, the queue is left stopped but the service still counts
          // as initialized, and the log shows the "for_shutdown" scenario.
          if (isInitializationForShutdown) {
            scenario = "for_shutdown"
          } else {
            queue.start()
          }
          isVolleyNetworkServiceInitialized = true
          logger.debug(TAG) { "initialize($scenario) success? $isVolleyNetworkServiceInitialized" }
        }
        // The callback runs while the lock is still held, so a waiting initialize call resumes
        // only after complete returns.
        withContext(mainCoroutineContext) {
          complete(isVolleyNetworkServiceInitialized)
        }
      }
    }
  }

  override fun isInitialized(): Boolean {
    return isVolleyNetworkServiceInitialized
  }

  /**
   * Unlike the read path, an encoding failure is not caught here and reaches the caller.
   */
  @Throws(SerializationException::class)
  override fun <T> putDataModelInCache(
    key: String,
    serializer: SerializationStrategy<T>,
    dataModel: T,
    ttlInMilliseconds: Long?
  ) {
    val cacheEntry = Cache.Entry()
    val dataString = Json.encodeToString(serializer, dataModel)
    cacheEntry.data = dataString.toByteArray()
    // The timestamp comes from the injected clock rather than from the system time.
    cacheEntry.lastModified = clock.getCurrentTimestamp().timestampInMillis
    // If a ttl is provided, then we will expire the data model when that time from now has passed.
    // The default behaviour when no ttl is provided is to keep the data in the cache until the
    // maximum possible value reached.
    cacheEntry.ttl = ttlInMilliseconds?.let { cacheEntry.lastModified + it } ?: Long.MAX_VALUE
    queue.cache.put(key, cacheEntry)
  }

  /**
   * Reports false, and leaves the cache untouched, when no entry exists for the key.
   */
  override fun removeDataFromCache(key: String): Boolean {
    if (queue.cache.get(key) == null) {
      return false
    }
    queue.cache.remove(key)
    return true
  }

  /**
   * Runs asynchronously and without the mutex, so isInitialized can still return true for a short
   * time after this call returns.
   */
  override fun shutdown() {
    CoroutineScope(context = ioCoroutineContext).launch {
      logger.debug(TAG) { "shutdown() called" }
      isVolleyNetworkServiceInitialized = false
      queue.stop()
    }
  }

  override fun <T> execute(
    request: HttpRequest,
    listener: HttpResponseListener<T>,
    responseClass: Class<T>,
    httpInterceptor: HttpInterceptor?
  ) {
    // A null interceptor becomes an empty list, so the request goes straight to the queue.
    val httpInterceptors = httpInterceptor?.let { listOf(it) } ?: emptyList()
    execute(request, listener, responseClass, httpInterceptors)
  }

  override fun <T> execute(
    request: HttpRequest,
    listener: HttpResponseListener<T>,
    responseClass: Class<T>,
    httpInterceptors: List<HttpInterceptor>
  ) {
    logger.debug(TAG) { "execute(${request.url}) called" }

    // Forwards the outcome of the Volley request to the caller's listener
    val responseListener =
      object : HttpResponseListener<T> {
        override fun onSuccess(response: HttpResponse<T>) {
          listener.onSuccess(response)
        }

        override fun onFailure(errorMessage: String, statusCode: Int) {
          listener.onFailure(errorMessage, statusCode)
        }
      }

    // The request is built before the interceptors are consulted, even though a veto means it is
    // never queued.
    val volleyHttpRequest =
      VolleyHttpRequest(
        request,
        responseListener,
        responseClass,
        liUncaughtExceptionHandler,
        logger,
        gson,
        ioCoroutineContext,
        telemetryService,
      )

    if (httpInterceptors.isEmpty()) {
      logger.debug(TAG) { "No HttpInterceptor for the request, adding it directly to RequestQueue" }
      logger.debug(TAG) { "Executing network request: $request" }
      queue.add(volleyHttpRequest)
      return
    }

    // Example: interceptor A does not match and B matches but returns proceed false. The any check
    // is true, the loop skips A, and B's veto sends a failure to the caller's listener without
    // queuing anything. A matching interceptor's shouldIntercept may be called twice, once by any
    // and once by the loop.
    if (httpInterceptors.any { it.shouldIntercept(request) }) {
      for (interceptor in httpInterceptors) {
        if (interceptor.shouldIntercept(request) && !interceptor.intercept(request).proceed) {
          logger.warn(TAG) { "One of the HttpInterceptors doesn't want to proceed, returning the request" }
          listener.onFailure("One of the HttpInterceptors doesn't want to proceed, request is returned")
          return
        }
      }

      // If all interceptors proceed, add the request to the queue
      logger.debug(TAG) {
        "All of the HttpInterceptors want to proceed, adding the request to RequestQueue with headers: ${request.headers}"
      }
      logger.debug(TAG) { "Executing network request: $request" }
      queue.add(volleyHttpRequest)
    } else {
      logger.debug(TAG) { "HttpInterceptors doesn't require interception, adding the request to RequestQueue" }
      logger.debug(TAG) { "Executing network request: $request" }
      queue.add(volleyHttpRequest)
    }
  }
}
