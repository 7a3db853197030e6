/*
 * After a request that RequestInfo marks unsuccessful, gathers the request body, URL, headers,
 * response body and logging MDC into the thread's DiagnosticData. It then records them under the
 * request's name as the category. Each piece is gated by its own property, all defaulting to true,
 * and the two bodies are captured only when NFFilter wrapped the request or response. Any
 * Throwable is logged and counted instead of propagating.
 */
package com.netflix.server.base;

import com.netflix.config.FastProperty;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.server.context.CurrentRequest;
import com.netflix.server.context.CurrentRequestInfo;
import com.netflix.server.context.CurrentResponse;
import com.netflix.server.context.RequestInfo;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public class DiagnosticDataRequestCallback extends RequestCallback {

	private static ILog LOG = LogManager.getLogger(DiagnosticDataRequestCallback.class);
	
	private static String ERROR_COUNTER_NAME = DiagnosticDataRequestCallback.class.getName() + "_ERROR";

	private static final FastProperty.BooleanProperty requestURLTracingProperty = new FastProperty.BooleanProperty("netflix.server.base.diagnosticData.callback.requesturl.enable", true);
	private static final FastProperty.BooleanProperty requestHeaderTracingProperty = new FastProperty.BooleanProperty("netflix.server.base.diagnosticData.callback.requestheader.enable", true);
	private static final FastProperty.BooleanProperty requestBodyTracingProperty = new FastProperty.BooleanProperty("netflix.server.base.diagnosticData.callback.requestbody.enable", true);
	private static final FastProperty.BooleanProperty loggingContextTracingProperty = new FastProperty.BooleanProperty("netflix.server.base.diagnosticData.loggingcontext.enable", true);
	private static final FastProperty.BooleanProperty responseBodyTracingProperty = new FastProperty.BooleanProperty("netflix.server.base.diagnosticData.callback.responsebody.enable", true);

	@Override
	public void afterRequest() {
		try {
			RequestInfo requestInfo = CurrentRequestInfo.get();
			// Successful requests, and threads with no RequestInfo, record nothing.
			if (requestInfo != null && !requestInfo.isSuccess()) {
				HttpServletRequest request = CurrentRequest.get();
				if (request != null) {
					// The body is read only from a RequestWrapper, and the bytes are decoded with
					// the platform default charset.
					if (requestBodyTracingProperty.get() && NFFilter.isCurrentRequestWrapped() && request instanceof RequestWrapper) {
						DiagnosticData.get().put("request body", new String(IOUtils.toByteArray(request.getInputStream())));
					}
					if (requestURLTracingProperty.get()) {
						DiagnosticData.get().put("request URL", request.getRequestURL().toString());
					}
					if (requestHeaderTracingProperty.get()) {
						StringBuilder sb = new StringBuilder("{");
						Enumeration<String> headernames = request.getHeaderNames();
						while (headernames.hasMoreElements()) {
							String header = headernames.nextElement();
							// Each header becomes "name:value;" followed by a newline, and the
							// whole set is wrapped in braces; only the first value of a repeated
							// header is taken.
							sb.append(header).append(":").append(request.getHeader(header)).append(";\n");
						}
						sb.append("}");
						DiagnosticData.get().put("request headers", sb.toString());
					}
				}
				if (responseBodyTracingProperty.get() && NFFilter.isCurrentResponseWrapped()) {
					ServletResponse response = CurrentResponse.get();
					if (response instanceof ResponseWrapper) {
						// The bytes come from the wrapper, so this works only when NFFilter
						// wrapped the response, and they are decoded with the default charset.
						DiagnosticData.get().put("response body", new String(((ResponseWrapper) response).getResponseBytes()));
					}
				}
				Set<String> loggingMDCKeys = LoggingAspect.getContextSet();
				if (loggingContextTracingProperty.get() && loggingMDCKeys != null) {
					StringBuilder sb = new StringBuilder("{");
					// Produces "{k1=v1,k2=v2}", with the comma added only between entries.
					for (Iterator<String> it = loggingMDCKeys.iterator(); it.hasNext();) {
						String key = it.next();
						sb.append(key).append("=").append(LoggingAspect.getLoggingContext(key, false));
						if (it.hasNext()) {
							sb.append(",");
						}
					}
					sb.append("}");
					DiagnosticData.get().put("loggingMDC", sb.toString());
				}
				// The request name becomes the category; a null name stores nothing and leaves the
				// collected pairs on the thread's map.
				DiagnosticData.get().record(requestInfo.getName());
			}
		} catch (Throwable t) {
			LOG.error("Error recording diagnostic data", t);
			Counter.increment(ERROR_COUNTER_NAME);
		}
	}

}
