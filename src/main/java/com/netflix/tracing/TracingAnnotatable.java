/*
 * Flattens one tracing annotation and its span, together with details of the request being served,
 * into a record of final fields whose getters map to table columns through their @Column names.
 * The constructor does all the work. Trace, parent and span ids and the server endpoint come from
 * the span, and the type and data come from the annotation. Country, customer and device values
 * come from the current request info and request context. TracerImpl builds one of these for each
 * recorded annotation and passes it to LogManager.logEvent.
 */
package com.netflix.tracing;

import com.google.common.base.Preconditions;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.Resource;
import com.netflix.logging.messaging.ConsumerStorageType;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.CurrentRequestInfo;
import com.netflix.server.context.RequestContext;
import com.netflix.server.context.RequestInfo;
import com.netflix.tracing.spi.Annotation;
import com.netflix.tracing.spi.Endpoint;
import com.netflix.tracing.spi.Span;
import com.netflix.type.DeviceType;

/** An annotatable annotation. */
@Resource(type = ConsumerStorageType.DB, name = "TRACE_ANNOTATION")
public class TracingAnnotatable implements Annotatable {
  private static final long serialVersionUID = -2655396885904422084L;

  /**
   * These are column names, and each one is used by exactly one getter below.
   */
  private static final String TRACE_ID = "trace_id";
  private static final String PARENT_ID = "parent_id";
  private static final String SPAN_ID = "span_id";
  private static final String SERVICE_NAME = "service_name";
  private static final String SERVICE_ASG_NAME = "service_asg_name";
  private static final String DATA = "data";
  private static final String COUNTRY = "country";
  private static final String DEVICE_TYPE = "device_type";
  private static final String CUSTOMER_ID = "customer_id";
  private static final String DEVICE_ID = "device_id";
  private static final String ANNOTATION_TYPE = "annotation_type";

  private final String traceId;
  private final long parentId;
  private final long spanId;
  private final Object data;
  private final String endpointName;
  private final String endpointASGName;
  private final String country;
  private final String deviceType;
  private final String customerId;
  private final String deviceId;
  private final String annotationType;

  public TracingAnnotatable(Span span, Annotation annotation) {
    Preconditions.checkNotNull(span);
    Preconditions.checkNotNull(annotation);
    this.traceId = span.getTraceId();
    this.parentId = span.getParentId();
    // Stored as text, so a null type becomes the string "null".
    this.annotationType = String.valueOf(annotation.getType());
    this.spanId = span.getSpanId();
    Endpoint server = span.getServer();
    // When the span has no server, both endpoint fields become "N/A" instead of null.
    this.endpointName = null != server ? server.getServiceName() : "N/A";
    this.endpointASGName = null != server ? server.getAsgName() : "N/A";
    this.data = annotation.getData();

    // When no request info is available, country and customer id are left null instead of failing.
    RequestInfo requestInfo = CurrentRequestInfo.get();
    if (null != requestInfo) {
      country = requestInfo.getToplevelCountry();
      customerId = requestInfo.getToplevelCustId();
    } else {
      country = null;
      customerId = null;
    }

    // The request context is used without a null check, so one must be available whenever an
    // instance is built.
    RequestContext requestContext = CurrentRequestContext.get();
    deviceId = requestContext.getDeviceId();

    // The device type is stored as the text of its id. With no device type the field is null.
    DeviceType deviceType = requestContext.getDeviceType();
    if (null != deviceType) {
      this.deviceType = String.valueOf(deviceType.getId());
    } else {
      this.deviceType = null;
    }
  }

  @Column(TRACE_ID)
  public String getTraceId() {
    return traceId;
  }

  @Column(PARENT_ID)
  public long getParentId() {
    return parentId;
  }

  @Column(SPAN_ID)
  public long getSpanId() {
    return spanId;
  }

  @Column(DATA)
  public Object getData() {
    return data;
  }

  @Column(SERVICE_NAME)
  public String getEndpointName() {
    return endpointName;
  }

  @Column(COUNTRY)
  public String getCountry() {
    return country;
  }

  @Column(DEVICE_TYPE)
  public String getDeviceType() {
    return deviceType;
  }

  @Column(CUSTOMER_ID)
  public String getCustomerId() {
    return customerId;
  }

  @Column(DEVICE_ID)
  public String getDeviceId() {
    return deviceId;
  }

  @Column(ANNOTATION_TYPE)
  public String getAnnotationType() {
    return annotationType;
  }

  @Column(SERVICE_ASG_NAME)
  public String getServiceAsgName() {
    return endpointASGName;
  }

  /**
   * Shows only the trace, parent and span ids, the data and the service name. The annotation type,
   * ASG name and request-derived fields are left out.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("TracingAnnotatable");
    sb.append("{traceId='").append(traceId).append('\'');
    sb.append(", parentId=").append(parentId);
    sb.append(", spanId=").append(spanId);
    sb.append(", data=").append(data);
    sb.append(", endpointName='").append(endpointName).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
