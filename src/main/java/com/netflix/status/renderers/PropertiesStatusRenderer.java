package com.netflix.status.renderers;

import com.netflix.config.NetflixConfiguration;
import com.netflix.config.utils.Pair;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.base.renderers.BasePageRenderer;
import com.netflix.status.resources.MaskedResourceHelper;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This class renders both an HTML and JSON representation of the current properties configured in the {@link NetflixConfiguration}. 
 * The JSON representation is an object mapping each property name to its value.
 * <p>The JSON renderer handles several request parameters:
 * <ul>
 * <li> "property" - to render the value of a single property
 * <li> "regex" - to only render properties that match a regular expression
 * <li> "details" - if this parameter is specified and sources are known for the single requested property, instead of a single
 *      property value, one returns the value together with a list of values/sources  
 * <li> "count" - to control the number of properties to retrieve, there is a maximum of 5000
 * <li> "page" - to offset the retrieval of properties by "page * count"
 * </ul>
 * @see com.netflix.config.NetflixConfiguration
 */
public class PropertiesStatusRenderer extends BasePageRenderer {

    private static final int MAX_PAGE_SIZE = 5000;

    private static final ILog LOG = LogManager
	    .getLogger(PropertiesStatusRenderer.class);

    public PropertiesStatusRenderer() {
	super("props", "Properties");
    }

    @Override
    public void renderHtml(HttpServletRequest request, PrintWriter out) {
	out.println("<h2>Properties</h2>");
        getPropertiesInHtml(out);
    }
    
    @Override
    public void renderJson(HttpServletRequest request, PrintWriter out) throws Throwable {
    	String property = request.getParameter("property");
    	String regex = request.getParameter("regex");
    	
    	Boolean showDetails = request.getParameter("details") != null;
    	
    	Integer count = MAX_PAGE_SIZE;
        if (request.getParameter("count") != null) {
        	try {
        		count = Integer.parseInt(request.getParameter("count"));
        		if (count > MAX_PAGE_SIZE) {
        			count = MAX_PAGE_SIZE;
        		}        		
        	} catch(Exception exc) {
        		// use default
        	}
        }
        
        Integer offset = 0;
        if (request.getParameter("page") != null) {
        	try {
        		offset = Integer.parseInt(request.getParameter("page")) * count;
        	} catch(Exception exc) {
        		// use default
        	}
        }
        
        if(property != null ) {
        	Properties props = new Properties();
        	Object value = getProperty(property);
        	// Properties does not accept null values, so an unknown property is left out
        	if(value != null) {
        		props.put(property, value);
        	}
        	if(isMasked(property)) {
        		showDetails = false;
        	}
        	appendPropertiesJson(out, props, showDetails, 0, 1);
        } else {
	    	Properties props = getAllProperties();
	    	if(regex != null) {
	    		props = filterProperties(props, regex);
	    	}        
	    	// Details are not shown when listing all properties
	    	appendPropertiesJson(out, props, false, offset, count);
        }
    }

    /**
     * Render a properties map to JSON and write to supplied {@link PrintWriter}
     * @param out - the {@link PrintWriter} to write to
     * @param map - map of properties
     * @param showDetails whether to return the property sources with the values (if sources are known for the property).
     * @param offset - the offset in the properties map, where to start
     * @param count - number of properties to read
     * @throws JSONException
     */
    public static void appendPropertiesJson(PrintWriter out, Map<?, ?> map, boolean showDetails, int offset, int count)
	    throws JSONException {
	Object[] keys = map.keySet().toArray();

	Arrays.sort(keys, new Comparator<Object>() {
	    @Override
	    public int compare(Object e1, Object e2) {
		return e1.toString().compareToIgnoreCase(e2.toString());
	    }
	});
	
	NetflixConfiguration config = null;
	try {
	    config = NetflixConfiguration.getInstance();  
	} catch(Exception exc) {
	    //ignore if the configuration instance is not available
	}
	
	JSONObject json = new JSONObject();
	for (Object key : keys) {
	    offset--;
	    if(offset >=0) {
	    	continue;
	    }
	    if(--count <0) {
		break;
	    }
	    if(showDetails && config!=null) {
		List<Pair<String, Object>> sources = config.getPropertySources(key.toString());
		if(sources == null) {
		    json.put(key.toString(), map.get(key).toString());
		} else {
		    JSONArray sourcesArray = new JSONArray();
		    for(Pair<String, Object> source : sources) {
			JSONObject sourceJson = new JSONObject().put("source", source.first()).put("value", source.second());
			sourcesArray.put(sourceJson);
		    }
		    json.put(key.toString(), new JSONObject().put("value", map.get(key).toString()).put("sources", sourcesArray));
		}
	    } else {
		json.put(key.toString(), map.get(key).toString());		
	    }
	}
	json.write(out);
    }
    
    /**
     * Render all properties, as returned by {@link #getAllProperties()}, to {@link PrintWriter}.
     * @param out - the {@link PrintWriter} to write to.
     */
    public static void getPropertiesInHtml(PrintWriter out) {
	try {
	    Properties allProps = getAllProperties();
	    appendPropertiesHtml(out, allProps);
	} catch (Throwable t) {
	    LOG.error(t);
	}
    }
    
    /**
     * Render a properties map to HTML and write to supplied {@link PrintWriter}.
     * @param out - the PrintWriter to write to.
     * @param map - map of properties.
     */
    public static void appendPropertiesHtml(PrintWriter out, Map<?, ?> map) {
        startTable(out, "Name", "Value");
        
        int i = 0;
        Object[] keys = map.keySet().toArray();
        Arrays.sort(keys, new Comparator<Object>() {
            @Override
            public int compare(Object e1, Object e2) {
                return e1.toString().compareToIgnoreCase(e2.toString());
            }
        });
        for (Object key : keys) {
            appendRow(out, i++, key, map.get(key));
        }
        endTable(out);
    }
    /**
     * Get all properties from the {@link NetflixConfiguration} instance. The method masks the value of any property
     * contained in the masked properties set.
     * @return a {@link Properties} object with names and string values of all properties in the configuration
     * @throws Throwable
     */
    private static Properties getAllProperties() throws Throwable {
        Properties allProperties = new Properties();
        Iterator<String> keys = NetflixConfiguration.getInstance().getKeys();
        Set<String> maskedResources = MaskedResourceHelper
                .getMaskedPropertiesSet();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value;
            if (maskedResources.contains(key)) {
                value = "**** MASKED ****";
            } else {
                value = NetflixConfiguration.getInstance().getProperty(key);
            }
            if (null != value) {
                allProperties.put(key, value.toString());
            }
        }
        return allProperties;
    }
    
    /**
     * Check whether a property is contained in the masked properties set.
     * @param property - the property to check
     * @return true if the property is masked
     */
    private static boolean isMasked(String property) {
        Set<String> maskedPropertiesSet = MaskedResourceHelper
    	    .getMaskedPropertiesSet();
        return maskedPropertiesSet.contains(property);
    }
    
    /**
     * Get a property from the {@link NetflixConfiguration} instance. The value is masked if the property
     * is contained in the masked properties set.
     * @param property - the name of the property to get
     * @return the value of the specified property name, masked if necessary 
     * @throws Throwable
     */
    private static Object getProperty(String property) throws Throwable {
	if(isMasked(property)) {
	    return "**** MASKED ****";
	}
	return NetflixConfiguration.getInstance().getProperty(property);
    }

}
