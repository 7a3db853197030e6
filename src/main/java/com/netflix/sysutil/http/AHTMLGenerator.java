/*
 * Base for HTML content generators: subclasses supply contentGenerator, while this class fixes the
 * MIME type to text/html. It keeps a CSS class-to-style map and a URI-to-child-generator map. The
 * constructor seeds the .error style, whose class name CSS_ERROR gives.
 */
package com.netflix.sysutil.http;

import java.util.HashMap;
import java.util.Map;

public abstract class AHTMLGenerator implements ContentGenerator
{
    /**
     * Created on the first addChild, so getChildContentGenerators returns null until then.
     */
    private Map<String, ContentGenerator> _childGenerators = null;
    private Map<String, String> _styles = new HashMap<String, String>();
    public static final String CSS_ERROR = "error";
    
    public AHTMLGenerator()
    {
        addCSS(".error", "font-weight: bold; color: red");
    }
    
    public void addCSS(String cssClass, String style)
    {
        _styles.put(cssClass, style);
    }
    
    public void removeCSS(String cssClass)
    {
        _styles.remove(cssClass);
    }
    
    public void clearCSS()
    {
        _styles.clear();
    }
    
    public Map getStyles()
    {
        return _styles;
    }
    
    public String getMimeType() 
    {
        return TEXT_HTML;
    }
    
    public Map getChildContentGenerators() 
    {
        return _childGenerators;
    }
    
    public synchronized void addChild(String uri, ContentGenerator child)
    {
        if(this._childGenerators == null)
        {
            this._childGenerators = new HashMap<String, ContentGenerator>();
        }
        this._childGenerators.put(uri, child);
    }
}
