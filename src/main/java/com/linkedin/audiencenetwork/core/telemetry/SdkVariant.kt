/*
 * Enumerates SDK variants; renaming a constant changes the serialized telemetry value.
 */
package com.linkedin.audiencenetwork.core.telemetry

/**
 * Represents an enum class for the variants of the SDK.
 */
enum class SdkVariant {
  LINKEDIN_FIRST_PARTY,
  THIRD_PARTY,
  CUSTOM
}
