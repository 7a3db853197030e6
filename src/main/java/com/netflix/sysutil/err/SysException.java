/*
 * Numbered exception whose numbers map to text in a static table shared by all subclasses.
 * Subclasses register each number once with store, then set the number and an extra thrower
 * message on instances. toString looks the stored text up, falling back to the UNKNOWN_PROBLEM
 * entry that the static block registers, while getMessage formats the number in hex together with
 * the thrower message.
 */
package com.netflix.sysutil.err;

import java.util.HashMap;
import java.util.Map;

public class SysException extends Exception
{
    private static final String DEFAULT_AUX_MESSAGE = "none";
    private static final String DEFAULT_EXCEPTION_NAME = "SysException";
    public static final Integer UNKNOWN_PROBLEM =  new Integer(-1);
    /**
     * Keys are Integer numbers and values are already formatted by mk_err_str, so recall returns
     * the finished "hex - text\n" line rather than the raw text.
     */
    private static final Map MESSAGE_DB = new HashMap();
    private Integer _errno;
    /**
     * Defaults to "none", so getMessage on an instance with no number or message set gives
     * "ffffffff - none\n".
     */
    private String _aux = DEFAULT_AUX_MESSAGE;
    
    private static final long serialVersionUID = 1L;
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        String s = recall(_errno);
        sb.append(this.getClass().getName());
        sb.append(" - Exception number: ");
        sb.append(s);
        sb.append("\n");
        // Setting the user message to null or "" leaves out the thrower block entirely.
        if(_aux != null && _aux.length() > 0)
        {
            sb.append("Information from thrower:\n");
            sb.append(_aux);
            sb.append("\n");
        }
        return sb.toString();
    }
    
    @Override
    public String getMessage()
    {
        // An unset (null) number is reported as UNKNOWN_PROBLEM.
        return mk_err_str(this._errno != null ? this._errno : UNKNOWN_PROBLEM, this._aux);
    }
    
    public Integer getExceptionNumber()
    {
        return this._errno;
    }
    
    protected void setExceptionNumber(Integer i)
    {
        this._errno = i;
    }
    
    protected void setUserMessage(String s)
    {
        this._aux = s;
    }
    
    protected static void store(Integer id, String message)
    {
        MESSAGE_DB.put(id, mk_err_str(id, message));
    }
    
    protected static String recall(Integer id)
    {
        String s = (String)MESSAGE_DB.get(id);
        // Any number never stored, null included, falls back to the UNKNOWN_PROBLEM entry.
        if(s == null)
        {
            s = (String)MESSAGE_DB.get(UNKNOWN_PROBLEM);
        }
        return s;
    }
    
    private static String mk_err_str(final Integer errnum, final String msg)
    {
        StringBuffer sb = new StringBuffer();
        // Hex of the int value: -1 becomes ffffffff and 255 becomes ff.
        sb.append(Integer.toHexString(errnum.intValue()));
        sb.append(" - ");
        sb.append(msg);
        sb.append("\n");
        return sb.toString();
    }
    
    /**
     * Runs at class load, so the fallback entry exists before any recall can need it.
     */
    static
    {
        store(UNKNOWN_PROBLEM, "Unknown problem (possibly faulty message number passed to exception)");
    }
}
