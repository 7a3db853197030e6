package com.netflix.tracing;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.netflix.config.FastProperty;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.tracing.spi.Annotation;
import com.netflix.tracing.spi.Span;
import com.netflix.tracing.spi.Tracer;
import com.netflix.tracing.spi.TracingContext;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/** Default implementation of {@link Tracer}. */
public class TracerImpl implements Tracer {

  private static final ILog LOGGER = LogManager.getLogger(TracerImpl.class);
  private final Span currentSpan;
  /**
   * Every span this tracer knows, keyed by span id. The current span is added in the constructor
   * and passes validateSpanId until cleanup() clears the map.
   */
  private final ConcurrentHashMap<Long, Span> idVsChildspans = new ConcurrentHashMap<>();

  private static final FastProperty.BooleanProperty ALLOW_PROGRAMMATIC_TRACE_ENABLING =
      new FastProperty.BooleanProperty("com.netflix.tracing.allow.programmatic.trace.enabling", false);
  /**
   * Not set by the constructor. setTracingContext must run before record, isTracingEnabled or
   * enableTracing, all of which dereference it.
   */
  private TracingContext tracingContext;

  @Inject
  public TracerImpl(Span currentSpan) {
    this.currentSpan = currentSpan;
    // Registers the current span so record(annotation) can look it up by id.
    addNewSpan(currentSpan);
  }

  /** Records an annotation using the current span. */
  @Override
  public void record(Annotation annotation) {
    Preconditions.checkNotNull(currentSpan);
    record(currentSpan.getSpanId(), annotation);
  }

  /**
   * Records an annotation for a span. This is a more generic implementation where you can record a
   * given annotation for any arbitrary span.
   */
  @Override
  public void record(long spanId, Annotation annotation) {
    // Throws IllegalArgumentException for an unknown id, including any id after cleanup(). This
    // happens outside the try, so callers see it.
    validateSpanId(spanId);
    Span span = idVsChildspans.get(spanId);
    // Error annotations are sent even when tracing is disabled.
    if (isTracingEnabled() || annotation.getType() == Annotation.Type.Error) {
      // Failures while publishing or logging are caught and logged at info, so tracing never
      // interrupts the caller.
      try {
        EventBusProvider.getEventBus().publish(annotation);
        Annotatable annotatable = createAnnotatable(span, annotation);
        LogManager.logEvent(annotatable);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Sent a log event for the recorded annotation. Event: " + annotatable);
        }
      } catch (Exception e) {
        // We don't want to bother the app if tracer has some issues.
        LOGGER.info(
            "Failed to log event for a tracer annotation. This is harmless for the application flow.",
            e);
      }
    }
  }

  /** Registers a span as the child of current span. */
  @Override
  public void addNewSpan(Span span) {
    Preconditions.checkNotNull(span, "Span can not be null.");
    // The first span registered under an id wins; a later span with the same id is ignored.
    idVsChildspans.putIfAbsent(span.getSpanId(), span);
  }

  @Override
  public Span getCurrentSpan() {
    return currentSpan;
  }

  /** Gets the registered span with the given id. */
  @Override
  public Span getSpan(long spanId) {
    validateSpanId(spanId);
    return idVsChildspans.get(spanId);
  }

  @Override
  public Collection<Span> getAllSpans() {
    // A snapshot; spans added or removed later do not change the returned list.
    return ImmutableList.copyOf(idVsChildspans.values());
  }

  @Override
  public void cleanup() {
    // After this, every id fails validation, including the current span's.
    idVsChildspans.clear();
  }

  /**
   * See if trace once initiated should continue. Terminate the trace recording if this returns
   * false.
   */
  @Override
  public boolean isTracingEnabled() {
    return tracingContext.isEnabled();
  }

  /** Enables tracing programmatically, if the property allows it. */
  @Override
  public void enableTracing() {
    // Read on every call, so a property change applies to the next attempt.
    if (ALLOW_PROGRAMMATIC_TRACE_ENABLING.get()) {
      LOGGER.info("Tracing enabled programmatically.");
      tracingContext.setEnabled(true);
    } else {
      LOGGER.warn(
          "Attempt to enable tracing programmatically, but this is not allowed. Set the property: com.netflix.tracing.allow.programmatic.trace.enabling to true to allow this.");
    }
  }

  public void setTracingContext(TracingContext tracingContext) {
    this.tracingContext = tracingContext;
  }

  private static Annotatable createAnnotatable(Span span, Annotation annotation) {
    return new TracingAnnotatable(span, annotation);
  }

  private void validateSpanId(long spanId) {
    Preconditions.checkArgument(
        idVsChildspans.containsKey(spanId), String.format("Span id: %s does not exist.", spanId));
  }
}
