/*
 * Persists typed key/value data for one module in a private SharedPreferences file whose name ends
 * with the module name. Every public call switches to the injected IO coroutine context and writes
 * with commit, so the write has finished before the call returns. Scalars, JSON objects, byte
 * arrays, streams, DataModel objects and collections are all stored as strings (plain text, Base64
 * or Gson JSON), and get converts them back according to the requested KClass. Only String sets
 * use the native set storage. A reader must ask for the same type that was written, since the
 * stored text is simply parsed as whatever type is requested.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlin.text.Charsets
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * A Storage implementation that uses [SharedPreferences] under the hood
 */
@SuppressLint("ApplySharedPref")
internal class SharedPreferencesStorage(
    private val appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val gson: Gson
) {

    /**
     * The file name is built from moduleName, so each module gets its own preferences file, and
     * two instances created with the same module name share one file.
     */
    private val sharedPreferencesName =
        "linkedinAudienceNetworkKeyValueStoreSharedPreferencesFor$moduleName"

    /**
     * Lazy, so the preferences file is not opened until the first operation, which always runs
     * inside the IO context.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        getMySharedPreferences()
    }

    private fun getMySharedPreferences(): SharedPreferences =
        appContext.getSharedPreferences(
            sharedPreferencesName,
            Context.MODE_PRIVATE
        )

    /**
     * Returns commit's result, which is true only if the cleared file was written successfully.
     */
    suspend fun clearAll(): Boolean {
        return withContext(ioCoroutineContext) {
            sharedPreferences.edit().clear().commit()
        }
    }

    /**
     * Checks presence only, so a key whose text would fail to parse as the requested type still
     * returns true.
     */
    suspend fun contains(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            sharedPreferences.contains(key)
        }
    }

    /**
     * Every non-set value is read through getString, matching put, which stores everything as
     * strings. Unparseable text yields null rather than an exception: for example, "abc" read as
     * Int gives null. The final cast also gives null if the decoded value is not a T.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            when (valueType) {
                String::class -> sharedPreferences.getString(key, null)
                // Lowercasing first lets "True" or "TRUE" parse, while any other text, such as
                // "1", gives null.
                Boolean::class -> sharedPreferences.getString(key, null)
                    ?.toLowerCase(Locale.ROOT)
                    ?.toBooleanStrictOrNull()
                Int::class -> sharedPreferences.getString(key, null)?.toIntOrNull()
                Long::class -> sharedPreferences.getString(key, null)?.toLongOrNull()
                Float::class -> sharedPreferences.getString(key, null)?.toFloatOrNull()
                JSONObject::class -> try {
                    sharedPreferences.getString(key, null)?.let {
                        JSONObject(it)
                    }
                } catch (e: JSONException) {
                    // The warning re-reads the stored string so the bad text appears in the log,
                    // and the parse failure becomes a null result instead of being thrown.
                    logger.warn(TAG, {
                        "Error parsing JSONObject: ${sharedPreferences.getString(key, null)}"
                    }, e)
                    null
                }
                // Reverses the Base64.DEFAULT encoding applied by put for ByteArray values.
                ByteArray::class -> sharedPreferences.getString(key, null)?.let {
                    Base64.decode(it, Base64.DEFAULT)
                }
                // The bytes come from String.toByteArray, which uses UTF-8, the same charset put
                // reads streams with, so stored text round-trips unchanged.
                InputStream::class -> sharedPreferences.getString(key, null)?.let {
                    ByteArrayInputStream(it.toByteArray())
                }
                else -> {
                    logger.warn(TAG, {
                        "Can't retrieve value for key: $key " +
                            "(with valueType: $valueType) as no matching type exists"
                    })
                    null
                }
            } as? T
        }
    }

    /**
     * Deserializes the Gson JSON that put writes for DataModel values, and returns null when the
     * key is absent.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : DataModel> getDataModel(key: String, valueType: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            sharedPreferences.getString(key, null)?.let { jsonString: String? ->
                gson.fromJson<T>(jsonString, valueType.java)
            }
        }
    }

    /**
     * Only String sets are supported, mirroring putSet, so any other element class logs a warning
     * and returns null even when the key exists.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? {
        return withContext(ioCoroutineContext) {
            when (elementClass) {
                String::class -> sharedPreferences.getStringSet(key, null)
                else -> {
                    logger.warn(TAG, {
                        "Can't retrieve value for key: $key as no matching type exists"
                    })
                    null
                }
            } as? Set<T>
        }
    }

    /**
     * Each branch commits synchronously, but the supported branches return true whatever commit
     * reports, so true means the value was handed to the editor.
     */
    suspend fun <T> put(key: String, value: T): Boolean {
        return withContext(ioCoroutineContext) {
            // Branch order matters: DataModel is tested before Collection, so a value that is both
            // is stored as a single Gson object.
            when (value) {
                is String -> sharedPreferences.edit().putString(key, value).commit().let { true }
                is Boolean -> sharedPreferences.edit().putString(key, value.toString()).commit()
                    .let { true }
                is Int -> sharedPreferences.edit().putString(key, value.toString()).commit()
                    .let { true }
                is Long -> sharedPreferences.edit().putString(key, value.toString()).commit()
                    .let { true }
                is Float -> sharedPreferences.edit().putString(key, value.toString()).commit()
                    .let { true }
                is JSONObject -> sharedPreferences.edit().putString(key, value.toString()).commit()
                    .let { true }
                is ByteArray -> {
                    sharedPreferences.edit()
                        .putString(key, Base64.encodeToString(value, Base64.DEFAULT))
                        .commit()
                    true
                }
                is InputStream -> {
                    /**
                     * When [SharedPreferencesStorage.get] method returns an [InputStream], it essentially returns
                     * a [ByteArrayInputStream] instance so reading from start of [value] InputStream to convert that
                     * into a String for storing into shared preferences should suffice.
                     *
                     * But adding reset before reading here to make it clear that we are starting from the start
                     */
                    withContext(ioCoroutineContext) {
                        // Rewinds to the stream's mark so the whole content is read. For the
                        // ByteArrayInputStream that get returns, this is position 0; a stream
                        // without mark support is read from where it stands.
                        if (value.markSupported()) value.reset()
                    }
                    // use closes the reader, and with it the caller's stream, once the text has
                    // been read.
                    val dataStringToCache = InputStreamReader(value, Charsets.UTF_8).buffered().use { bufferedReader ->
                        bufferedReader.readText()
                    }
                    sharedPreferences.edit().putString(key, dataStringToCache).commit()
                    true
                }
                is DataModel -> {
                    sharedPreferences.edit().putString(key, gson.toJson(value)).commit()
                    true
                }
                else -> {
                    /**
                     * This is round-about handling for List
                     */
                    when (value) {
                        is Collection<*> -> {
                            // Collections are stored as Gson JSON, for example listOf(1, 2)
                            // becomes "[1,2]". get has no Collection branch, so such values can be
                            // read back only as a String.
                            sharedPreferences.edit().putString(key, gson.toJson(value)).commit()
                            true
                        }
                        else -> {
                            // Unsupported types, including a null value, leave storage untouched
                            // and are reported as false.
                            logger.debug(TAG, {
                                "Can't store value: $value (for key: $key) as no matching type exists"
                            })
                            false
                        }
                    }
                }
            }
        }
    }

    /**
     * Elements are converted with toString before storing, and only the String element class is
     * accepted, matching getSet.
     */
    suspend fun <T : Any> putSet(key: String, value: Set<T>, elementClass: KClass<T>): Boolean {
        return withContext(ioCoroutineContext) {
            when (elementClass) {
                String::class -> {
                    sharedPreferences.edit()
                        .putStringSet(key, value.map { it.toString() }.toSet()).commit()
                    true
                }
                else -> {
                    logger.debug(TAG, {
                        "Can't store value: $value as no matching type exists"
                    })
                    false
                }
            }
        }
    }

    suspend fun remove(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            // Removing a missing key skips the write and reports true, so callers can remove a key
            // without checking for it first.
            if (sharedPreferences.contains(key)) {
                sharedPreferences.edit().remove(key).commit()
            } else {
                true
            }
        }
    }

    private companion object {
        const val TAG = "SharedPreferencesStorage"
    }
}
