/*
 * Holds an HTTP job's method and body on top of the common Job state, and builds the body to send.
 * The constructor marks the job as Type.URL. getEffectiveContent later passes that type to
 * getPropertyTypes to find what DEFAULT properties stand for. setProperty keeps property names
 * unique in the inherited list that getEffectiveContent reads. isDuplicate extends the base
 * comparison with method and content.
 */
package com.melrelix.core.job;

import com.melrelix.core.Property;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.stream.Collectors;

/** A job that sends an HTTP request to its URL. */
public class URLJob extends Job {
    private static final long serialVersionUID = 1L;

    public enum Method {
        GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

        private final String label;

        Method(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Defaults to GET, so a new job sends no form body unless content is set.
     */
    private Method method = Method.GET;
    private String content = "";

    public URLJob() {
        setType(Type.URL);
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** Adds the property, replacing one of the same name. */
    public void setProperty(Property property) {
        // Removing before adding makes the newest property win and appends it at the end of the
        // list, which is where it then appears in the form body.
        getProperties().removeIf(p -> p.getName().equals(property.getName()));
        getProperties().add(property);
    }

    /** The content if set, else for POST/PUT the form-encoded PARAMETER properties, else "". */
    public String getEffectiveContent() {
        if (content != null && !content.isEmpty()) {
            return content;
        }
        if (method != Method.POST && method != Method.PUT) {
            return "";
        }
        // A DEFAULT property counts as the first type listed for this job's type. For example, if
        // that type is PARAMETER, a DEFAULT property q with value "a b" becomes q=a+b in the body.
        Property.Type first = getPropertyTypes(getType()).get(0);
        return getProperties().stream()
                .filter(p -> (p.getType() == Property.Type.DEFAULT ? first : p.getType()) == Property.Type.PARAMETER)
                .map(p -> encode(p.getName()) + "=" + encode(p.getValue()))
                .collect(Collectors.joining("&"));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Override
    public boolean isDuplicate(Job other) {
        // Method and content are compared only after the base check passes, since && stops at the
        // first false.
        return super.isDuplicate(other) && method == ((URLJob) other).method
                && Objects.equals(content, ((URLJob) other).content);
    }
}
