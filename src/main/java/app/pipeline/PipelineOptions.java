package app.pipeline;

/**
 * Options handed to CapturePipeline when the service builds it. The pipeline takes its timings
 * from its own fields, so this carries nothing yet.
 */
public final class PipelineOptions {
}
