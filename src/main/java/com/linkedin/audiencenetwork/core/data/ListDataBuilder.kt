/*
 * Converts a JSONArray into a typed list one element at a time. JSONObject elements go through a
 * DataModelBuilder, and other values are type-checked and cast, with Float handled as a special
 * case.
 */
package com.linkedin.audiencenetwork.core.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Given a [JSONArray], maps [JSONArray] into `List<T>`.
 */
internal object ListDataBuilder {
    /**
     * Given a [JSONArray], its corresponding [DataModelBuilder] and an explicit type [T],
     * build the [List].
     *
     * The value of [T] depends on whether the [JSONArray] maps to a [List] of
     * [Number]/[String]/[Boolean] or it maps to a [List] of [DataModel].
     * If it maps to [List] of [DataModel], [T] is expected to be a [DataModel] type.
     *
     * Example usage:
     * ```
     * val blockListInt = ListDataBuilder.get<Int>(jsonArray)
     * val blockListFloat = ListDataBuilder.get<Float>(jsonArray)
     * val blockListString = ListDataBuilder.get<String>(jsonArray)
     * val blockListBoolean = ListDataBuilder.get<Boolean>(jsonArray)
     * val blockDataModel = ListDataBuilder.get<DataModel>(jsonArray, node.dataModelBuilder)
     * ```
     */
    inline fun <reified T> get(
        jsonArray: JSONArray?,
        dataModelBuilder: DataModelBuilder? = null,
    ): List<T> {
        // A null array gives an empty list, not an error.
        if (jsonArray == null) return emptyList()
        val list = mutableListOf<T>()
        for (i in 0..<jsonArray.length()) {
            val jsonValue = jsonArray.get(i)
            // Because T is reified, its runtime class can be checked here. Any DataModel subtype
            // takes the builder path and throws when no builder is supplied.
            if (DataModel::class.java.isAssignableFrom(T::class.java)) {
                if (dataModelBuilder == null) {
                    throw JSONException(
                        "${T::class.java.simpleName} is of type 'DataModel' but no 'DataModelBuilder' is provided",
                    )
                }
                // Elements on this path must be JSONObjects; any other element fails the cast with
                // ClassCastException rather than JSONException.
                val dataModel = dataModelBuilder.build(jsonValue as JSONObject)
                list.add(dataModel as T)
            } else {
                // Handle float conversion explicitly to avoid runtime exception.
                if (jsonValue is Double && T::class == Float::class) {
                    // JSON numbers arrive as Double or Int, and neither is a Float instance. So
                    // 2.5 becomes 2.5f and 3 becomes 3.0f here instead of failing the check below.
                    list.add(jsonValue.toFloat() as T)
                } else if (jsonValue is Int && T::class == Float::class) {
                    list.add(jsonValue.toFloat() as T)
                } else {
                    // An element whose class doesn't match T is rejected, so an Int requested as
                    // Double throws.
                    if (!T::class.java.isInstance(jsonValue)) {
                        throw JSONException("Unsupported type: ${T::class.java.simpleName} for jsonValue: $jsonValue")
                    }
                    list.add(jsonValue as T)
                }
            }
        }
        return list
    }
}
