/*
 * Telemetry severity levels, serialized by constant name into event JSON.
 */
package com.linkedin.audiencenetwork.core.telemetry

/**
 * Represents an enum class of telemetry event Severity.
 */
enum class TelemetryEventSeverity {
  INFO,
  WARNING,
  CRITICAL
}
