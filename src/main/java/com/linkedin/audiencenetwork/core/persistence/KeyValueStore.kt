package com.linkedin.audiencenetwork.core.persistence

import com.linkedin.audiencenetwork.core.data.DataModel
import org.json.JSONObject
import java.io.InputStream
import kotlin.reflect.KClass

/**
 * Interface defining persistence storage operations for key-value pairs.
 */
interface KeyValueStore {
  /**
   * Checks if the key is present in the cache.
   *
   * @param key storage key
   * @return true if the key exist, otherwise false
   */
  suspend fun contains(key: String): Boolean

  /**
   * Removes the key and associated value from the cache.
   *
   * @param key storage key
   * @return true if the key was removed, otherwise false
   */
  suspend fun remove(key: String): Boolean

  /**
   * Completely clears all key value pairs.
   *
   * @return true if all data was cleared, otherwise false
   */
  suspend fun clear(): Boolean

  /**
   * Adds a float value to cache.
   *
   * @param key key associated with the value
   * @param value to store
   * @return true if successful, otherwise false
   */
  suspend fun put(key: String, value: Float): Boolean

  /**
   * Returns Float value based on key that was put in the store.
   *
   * @param key key associated with the value
   * @return Float instance retrieved from the store, or null if error occurred.
   */
  suspend fun getFloat(key: String): Float

  /**
   * Adds an Integer value to the cache.
   *
   * @param key key associated with the value
   * @param value to store
   * @return true if successful, otherwise false
   */
  suspend fun put(key: String, value: Int): Boolean

  /**
   * Returns Int value based on key that was put in the store.
   *
   * @param key key associated with the value
   * @return Int instance retrieved from the store, or null if no value found or error occurred
   */
  suspend fun getInt(key: String): Int

  /**
   * Adds a Long value to the cache.
   *
   * @param key key associated with the value
   * @param value to store
   * @return true if successful, otherwise false
   */
  suspend fun put(key: String, value: Long): Boolean

  /**
   * Returns Long value based on key that was put in the store.
   *
   * @param key key associated with the value
   * @return Long instance retrieved from the store, or null if no value found or error occurred
   */
  suspend fun getLong(key: String): Long

  /**
   * Adds a Boolean value to the store.
   * @param key used to associate value to store
   * @param value the boolean value to store
   *
   * @return boolean indicating success of the put operation
   */
  suspend fun put(key: String, value: Boolean): Boolean

  /**
   * Returns Boolean data from the store, or null if no value found or error occurred
   * @param key the key associated with the data to return
   *
   * @return the Boolean data associated with the key
   */
  suspend fun getBoolean(key: String): Boolean

  /**
   * Adds a byte array to the store.
   * @param key the key to associate with the byte array
   * @param value the byte array to store
   *
   * @return boolean indicating success of the put operation
   */
  suspend fun put(key: String, value: ByteArray): Boolean

  /**
   * Returns byte array based on key that was put in the store.
   *
   * @param key key associated with the value
   * @return ByteArray instance retrieved from the store, or null of no value found or error occurred
   */
  suspend fun getByteArray(key: String): ByteArray

  /**
   * Adds a String value to the store.
   *
   * @param key used to associate value to store
   * @param value the String value to store
   * @return boolean indicating success of the put operation.
   */
  suspend fun put(key: String, value: String): Boolean

  /**
   * Returns String value based on key that was put in the store.
   *
   * @param key key associated with the value
   * @return String instance retrieved from the store, or null of no value found or error occurred
   */
  suspend fun getString(key: String): String

  /**
   * Adds an InputStream value to the store.
   *
   * @param key used to associate value to store
   * @param value the InputStream value to store
   * @return boolean indicating success of the put operation.
   */
  suspend fun put(key: String, value: InputStream): Boolean

  /**
   * Retrieves an InputStream value based on key that was put in the store.
   *
   * @param key key associated with the value
   * @return InputStream instance retrieved from the store, or null if no value found or error occurred
   */
  suspend fun getInputStream(key: String): InputStream

  /**
   * Adds a DataModel value to the store.
   *
   * @param key used to associate value to store
   * @param value the DataModel value to store
   * @return boolean indicating success of the put operation.
   */
  suspend fun put(key: String, value: DataModel): Boolean

  /**
   * Returns DataModel value based on key that was put in the store.
   *
   * @param key key associated with the value
   * @return DataModel instance retrieved from the store, or null of no value found or error occurred
   */
  suspend fun <T : DataModel> getDataModel(key: String, kClass: KClass<T>): T

  /**
   * Adds a Set value to store.
   * @param key used to associate value to store
   * @param value the Set value to store
   * @param kClass used as a reified type parameter
   *
   * @return boolean indicating success of the put operation.
   */
  suspend fun <T : Any> put(key: String, value: Set<T>, kClass: KClass<T>): Boolean

  /**
   * Returns Set value based on key that was put in the store.
   *
   * @param key key associated with the value
   * @param kClass used as a reified type parameter
   * @return Set instance retrieved from the store, or null if no value found or error occurred.
   */
  suspend fun <T : Any> getSet(key: String, kClass: KClass<T>): Set<T>

  /**
   * Add a JSONObject value to store.
   *
   * @param key used to associate value to store.
   * @param value the JSONObject value to store.
   * @return boolean indicating success of the put operation.
   */
  suspend fun put(key: String, value: JSONObject): Boolean

  /**
   * Returns JSONObject value based on key that was put in the store.
   *
   * @param key key associated with the value
   * @return JSONObject instance retrieved from the store, or null if no value found or error occurred
   */
  suspend fun getJSONObject(key: String): JSONObject
}
