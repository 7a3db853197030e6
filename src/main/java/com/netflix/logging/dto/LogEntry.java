/*
 * Captures one log event (message, severity, optional throwable, caller location and request
 * identifiers) and exposes it through @Column getters that shape each value for storage.
 * getMessage renders the throwable's stack trace without its first line through the inner
 * StackTraceWriter, while getMessagePrefix joins the message text with the throwable's one-line
 * description. Several getters cut long strings. The host name is a static shared by all
 * instances, filled by whichever constructor runs first, and callers set the public m-prefixed
 * fields directly.
 */
package com.netflix.logging.dto;

import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.EventType;
import com.netflix.logging.annotations.StaticColumn;
import com.netflix.logging.annotations.Table;
import com.netflix.logging.util.LoggingUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

@EventType(value = "NF_ERRORS")
@Table(value = "NF_ERRORS_LOG")

/**
 * LogEntry is a DTO of NF Logging. It holds the information of a log event
 * such as logging class, message, throwable and timestamp.
 *
 */
public class LogEntry implements Annotatable{
  public String mMessage;
  public int mSeverity;
  public Integer mCustomerId;
  public String mShopperId;
  public String mUrl;
  /**
   * Set when the object is built, so the event time is construction time unless a caller replaces
   * it.
   */
  public Date   mTimestamp = new Date();
  public String mVisitorId;
  public String mPagehitId;
  private Throwable throwable;  
  private Map contextualParams;
  private String fqcnLoggerName;
  private String lineNumber;
  private String fileName;
  private String methodName;
  @StaticColumn(value = "NF_SERVER")
  public static String hostname;
  /**
   * Stays 0 for the constructors that take no country id.
   */
  public int countryId;
  
  public LogEntry(String message, int severity) {
	    mMessage = message;
	    mSeverity = severity;
	    if(hostname==null){	    	
	    	hostname = LoggingUtil.getHostName();
	    }
	}
  
  public LogEntry(String messagePrefix, String fqcnLoggerName, Throwable throwable, int severity, String lineNumber, String methodName, String fileName) {
	    mMessage = messagePrefix;
	    mSeverity = severity;
	    this.throwable = throwable;
	    this.fqcnLoggerName = fqcnLoggerName;
	    if(hostname==null){	    	
	    	hostname = LoggingUtil.getHostName();
	    }
	    this.lineNumber = lineNumber;
	    this.methodName = methodName;
	    this.fileName = fileName;
	}
  
  public LogEntry(String messagePrefix, String fqcnLoggerName, Throwable throwable, int severity, String lineNumber, String methodName, String fileName,int countryId) {
	    mMessage = messagePrefix;
	    mSeverity = severity;
	    this.throwable = throwable;
	    this.fqcnLoggerName = fqcnLoggerName;
	    if(hostname==null){	    	
	    	hostname = LoggingUtil.getHostName();
	    }
	    this.lineNumber = lineNumber;
	    this.methodName = methodName;
	    this.fileName = fileName;
	    this.countryId=countryId;
	}
  
  @Column(value = "CUSTOMER_ID")
  public Integer getCustomerId() {
    return mCustomerId;
  }
  
  @Column(value = "NF_ERR_MSG")
  public String getMessage() {
	  // Stays empty when there is no throwable, so the column receives "" rather than null.
	  String concantenatedMessage="";
	  if(throwable!=null){
		  StringWriter sw = new StringWriter();
		  // Drops the first trace line, which is the throwable's own description that
		  // getMessagePrefix already stores.
		  PrintWriter pw = new StackTraceWriter(sw);
		  
		  try{
			  throwable.printStackTrace(pw);
			  pw.flush();
			  // The result starts with a single space before the trace text.
			  concantenatedMessage =concantenatedMessage + " " + sw.toString();
		  }finally{
			  if(pw!=null){
				  pw.close();
			  }
		  }
	  }
	  // Anything over 4000 characters is cut to its first 3999.
	  if(concantenatedMessage.length()>4000)
		  return concantenatedMessage.substring(0,3999);
	  else
	  	return concantenatedMessage;
  }
  
  @Column(value = "MESSAGE_PREFIX")
  public String getMessagePrefix() {
    // A null message counts as empty so the throwable text can still be appended.
    String messagePrefix = mMessage != null ? mMessage : "";
    if(throwable != null)
    	messagePrefix = messagePrefix + (throwable != null ? throwable.toString() : "");
    // Over 256 characters the prefix is cut to 255; exactly 256 passes as is.
    if(messagePrefix.length() > 256){
    	return messagePrefix.substring(0,255);
    }
	return messagePrefix;
  }
  
  @Column(value = "THROWABLE_CLASS")
  public String getThrowableClass() {
	  if(throwable == null) return "";
	  else return throwable.getClass().getName();
  }
  
  @Column(value = "LOGGING_CLASS")
  public String getLoggingClass() {
	  // A missing logger name becomes "" rather than null.
	  if(fqcnLoggerName == null) return "";
	  else{
		  if(fqcnLoggerName.length() > 256){
			  return fqcnLoggerName.substring(0,255);
		  }
		  return fqcnLoggerName;
	  }
  }
  
  @Column(value = "SEVERITY")
  public int getSeverity() {
    return mSeverity;
  }
  
  @Column(value = "SHOPPER_ID")
  public String getShopperId() {
    return mShopperId;
  }
  
  @Column(value = "EVENT_TIMESTAMP")
  public Timestamp getTimestamp() {
    // Builds a new Timestamp on each call from the stored Date's milliseconds.
    return new Timestamp(mTimestamp.getTime());
  }
  
  @Column(value = "REQUEST_URL")
  public String getUrl() {
	// URLs over 255 characters are cut to their first 254.
	if (mUrl != null && mUrl.length() > 255) {
		return mUrl.substring(0, 254);
	} else {
		return mUrl;
	}
  }
  
  @Column(value = "VISITOR_ID")
  public String getVisitorId() {
	  return mVisitorId;
	  
  }
  
  @Column(value = "PAGEHIT_ID")
  public String getPagehitId() {
	  return mPagehitId;
  }
  
  @Column(value = "COUNTRY_ID")
  public int getCountryId() {
	  return countryId;
  }
  
  @Column(value = "LINE_NO")
  public String getLineNumber() {
	  return lineNumber;
  }
  
  @Column(value = "FILE_NAME")
  public String getFileName() {
	  return fileName;
  }
  
  @Column(value = "METHOD_NAME")
  public String getMethodName() {
	  return methodName;
  }
  
  public Map getContextualParams() {
		return contextualParams;
	}

	public void setContextualParams(Map contextualParams) {
		this.contextualParams = contextualParams;
	}

	// Skips the first line of the stack trace (the throwable's own description)
	private class StackTraceWriter extends PrintWriter{
	    private int ctr = 0;
	    public StackTraceWriter(Writer out) {
			super(out);
		}
											
		/**
		 * Only the first println(String) or println(Object) call is dropped. ctr never resets, so one writer serves a
		 * single trace.
		 */
		public void println(String str){
		     if(ctr == 0){
		    	 ctr++;
		    	 return;
		     }
		     super.println(str);
		}

		public void println(Object obj){
		     if(ctr == 0){
		    	 ctr++;
		    	 return;
		     }
		     super.println(obj);
		}
	}
}
