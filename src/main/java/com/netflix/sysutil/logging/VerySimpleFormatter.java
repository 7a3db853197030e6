/*
 * Formatter that LogManager installs on its file handler. Each call to format turns one LogRecord
 * into a single line, using a per-instance date pattern that setFormat can replace.
 */
package com.netflix.sysutil.logging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/*
 * Writes each record as one comma-separated line: date, level, thread id,
 * short class name with method, and the message (quoted if it contains a comma)
 */
final class VerySimpleFormatter extends Formatter 
{
    private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy-HH:mm:ss";
    
    private DateFormat _format = null;
    
    public VerySimpleFormatter()
    {
        _format = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
    }
    
    public String format(LogRecord record) 
    {
        // The default pattern gives month/day/year-hours:minutes:seconds in the JVM's default time
        // zone.
        String date = _format.format(new Date(record.getMillis()));
        
        // Raw message text, so any {0}-style parameters are not substituted.
        String inputMessage = record.getMessage();
        
        String className = record.getSourceClassName();
        String methodName = null;
        
        int index = className.lastIndexOf('.');
        
        // Keeps only the simple class name: class com.netflix.Foo with method run gives Foo.run.
        if(index >= 0) 
        {
            methodName 
            = className.substring(index + 1, className.length())
              + "."
              + record.getSourceMethodName();
        }
        else 
        {
            methodName = record.getSourceMethodName();
        }
        
        String outputMessage = inputMessage;
        
        // matches needs the whole string and "." skips line breaks, so a multi-line message is
        // never quoted; a,b is written with surrounding double quotes.
        if(inputMessage.matches("^.*,.*$"))
        {
            outputMessage = "\"" + inputMessage + "\"";
        }
    
        return date + "," +  
               record.getLevel() + "," +     
               record.getThreadID() +  ","    + 
               methodName                     + "," + 
               outputMessage +
               "\n";
    }
    
    public void setFormat(String format) 
    {
        _format = new SimpleDateFormat(format);
    }
}
