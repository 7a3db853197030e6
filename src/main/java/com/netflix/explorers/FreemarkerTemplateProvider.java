/*
 * Lets Jersey render Viewables through FreeMarker. resolve maps a view name to a classpath
 * template, or returns null when the name is not one it handles. writeTo builds the data model and
 * renders the template as UTF-8 into the response stream.
 */
package com.netflix.explorers;

import com.sun.jersey.api.view.Viewable;
import com.sun.jersey.spi.template.ViewProcessor;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ext.Provider;

/**
 * Renders the explorers' views: {@link Viewable}s naming a FreeMarker template (.ftl) on the
 * class path. A Map model is handed to the template as is, any other model as "it".
 */
@Provider
public class FreemarkerTemplateProvider implements ViewProcessor<Template> {

    private final Configuration configuration;

    public FreemarkerTemplateProvider() {
        configuration = new Configuration(Configuration.VERSION_2_3_32);
        // Templates are loaded from the classpath root, resolved through this class's class
        // loader.
        configuration.setClassForTemplateLoading(FreemarkerTemplateProvider.class, "/");
        configuration.setDefaultEncoding("UTF-8");
        configuration.setURLEscapingCharset("UTF-8");
    }

    @Override
    public Template resolve(String name) {
        // Returning null leaves names without ".ftl" to other view processors.
        if (!name.endsWith(".ftl")) {
            return null;
        }
        try {
            // The leading slash is stripped because the loader works relative to the root:
            // "/baseserver/x/index.ftl" becomes "baseserver/x/index.ftl".
            return configuration.getTemplate(name.startsWith("/") ? name.substring(1) : name);
        } catch (IOException e) {
            // A template that is missing or cannot be read also gives null, as if it were not
            // handled.
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void writeTo(Template template, Viewable viewable, OutputStream out) throws IOException {
        Object model = viewable.getModel();
        Map<String, Object> root = new HashMap<String, Object>();
        // A Map model is copied entry by entry into the root, so templates use its keys directly;
        // with a null model, the template gets an empty root.
        if (model instanceof Map) {
            root.putAll((Map<String, Object>) model);
        } else if (null != model) {
            root.put("it", model);
        }
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        try {
            template.process(root, writer);
        } catch (TemplateException e) {
            // TemplateException is wrapped because writeTo may only throw IOException.
            throw new IOException(e);
        }
        // The writer buffers internally, so it must be flushed. It is not closed, so the response
        // stream stays open for the container.
        writer.flush();
    }
}
