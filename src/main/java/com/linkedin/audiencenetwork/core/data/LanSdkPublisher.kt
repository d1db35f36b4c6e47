/*
 * Wraps the single mobile publisher entry of the lanSdk model as a serializable type, with no
 * default for the field.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The publisher portion of the `lanSdk` data model.
 *
 * Schema:
 * ```
 * {
 *   "mobilePublisher": {
 *     "bundleId": "com.yourcompany.yourapp"
 *   }
 * }
 * ```
 *
 * @see LanSdk
 * @see MobilePublisher
 */
@Serializable
data class LanSdkPublisher(
    val mobilePublisher: MobilePublisher,
) : DataModel {
    /**
     * This matches the property name and schema field.
     */
    companion object {
        const val MOBILE_PUBLISHER_KEY = "mobilePublisher"
    }
}
