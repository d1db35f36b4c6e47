package com.linkedin.audiencenetwork.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 *  Represents the Json body of a telemetry event that will be sent through in JSON string format.
 *
 *  @param type The Enum type of the event. The corresponding String value is what is used to render the body.
 *  @param severity The severity of the event.
 *  @param timestampInMillis The local timestamp of when the event is created.
 *  @param description An optional parameter to specify additional user details for events that doesn't have the message included.
 *  @param buildType the build type of the SDK
 *  @param variant the variant of the SDK
 */
@Serializable
data class TelemetryEvent(
  val type: TelemetryEventType,
  val severity: TelemetryEventSeverity,
  @SerialName("timestamp") val timestampInMillis: Long,
  val description: String? = null,
  val buildType: SdkBuildType? = TelemetryEventConstants.sdkBuildType,
  val variant: SdkVariant? = TelemetryEventConstants.sdkVariant
)
