/*
 * Holds the four device strings of the lanSdk model as a serializable value type. None of the
 * fields has a default, so decoding fails when any field is missing.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The device portion of the `lanSdk` data model.
 *
 * Schema:
 * ```
 * {
 *   "osVersion": "14.3",
 *   "clientType": "531772",
 *   "osName": "ios",
 *   "deviceModel": "iPhone13,2"
 * }
 * ```
 *
 * @see LanSdk
 */
@Serializable
data class LanSdkDevice(
    val osVersion: String,
    val clientType: String,
    val osName: String,
    val deviceModel: String,
) : DataModel {
    /**
     * These key strings equal the property names and the schema's JSON field names.
     */
    companion object {
        const val OS_VERSION_KEY = "osVersion"
        const val CLIENT_TYPE_KEY = "clientType"
        const val OS_NAME_KEY = "osName"
        const val DEVICE_MODEL_KEY = "deviceModel"
    }
}
