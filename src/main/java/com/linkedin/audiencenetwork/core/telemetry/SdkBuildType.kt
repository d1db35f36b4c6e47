/*
 * Enumerates SDK build types, serialized by constant name into telemetry events.
 */
package com.linkedin.audiencenetwork.core.telemetry

/**
 *  Represents an enum class for the build type of the SDK.
 */
enum class SdkBuildType {
  DEVELOPMENT,
  PRODUCTION
}
