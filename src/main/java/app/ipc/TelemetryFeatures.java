package app.ipc;

import app.feature.ApiFeature;

/**
 * The array's only element is the same instance as telemetryFeature.
 */
public final class TelemetryFeatures {

	/** Feature descriptor for the client-telemetry api. */
	public static final ApiFeature telemetryFeature = new ApiFeature("CLIENT_TELEMETRY", 1L);

	/** Array containing the telemetry feature descriptor. */
	public static final ApiFeature[] telemetryFeatures = new ApiFeature[] { telemetryFeature };
}
