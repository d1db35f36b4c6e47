/*
 * Telemetry event kinds, grouped by area: network, bidder token, access token, client info,
 * candidates and model.
 */
package com.linkedin.audiencenetwork.core.telemetry

/**
 * Represents an enum class of telemetry events.
 */
enum class TelemetryEventType {
  /**
   * kotlinx serialization writes the constant name as the event type, so renaming one changes
   * telemetry payloads.
   */
  NETWORK_REQUEST_RETRY_LIMIT_REACHED,

  /**
   * The bidder token group holds normal milestones as well as failures, such as generation
   * complete.
   */
  BIDDER_TOKEN_WRITE_TO_CACHE_FAILED,
  BIDDER_TOKEN_READ_FROM_CACHE_FAILED,
  BIDDER_TOKEN_READ_BY_INTEGRATOR,
  DEFAULT_BIDDER_TOKEN_CREATED,
  BIDDER_TOKEN_GENERATION_COMPLETE,
  BIDDER_TOKEN_GENERATION_FAILED,

  ACCESS_TOKEN_FETCH_FAILED,
  ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
  ACCESS_TOKEN_WRITE_TO_CACHE_FAILED,

  CLIENT_INFO_WRITE_TO_CACHE_FAILED,

  CANDIDATES_FETCH_FAILED,
  CANDIDATES_WRITE_TO_CACHE_FAILED,
  CANDIDATES_READ_FROM_CACHE_FAILED,
  CANDIDATES_FETCH_RESOLVED_TO_EMPTY_LIST,

  MODEL_DOWNLOAD_FROM_AMBRY_FAILED,
  MODEL_INFO_FETCH_FAILED,
  MODEL_INFO_WRITE_TO_CACHE_FAILED,
  MODEL_INFO_READ_FROM_CACHE_FAILED,
  MODEL_COMPILE_FAILED,
  GROUP_RANKER_SCORE_BELOW_THRESHOLD,
  MODEL_PREDICTION_FAILED,
  MODEL_INITIALIZATION_FAILED
}
