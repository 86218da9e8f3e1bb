/*
 * Builds markup as an element with a tag name, attributes and ordered children, which toString
 * renders recursively. For example, new HTML("h2").putProperty("align","center").addSubItem("x")
 * gives <h2 align="center">x</h2>.
 */
package com.ixdanex.finger.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTML {
    private List<Object> subItems = new ArrayList<>();
    private Map<String, String> property = new HashMap<>();
    private String type;

    public HTML(String type) {
        this.type = type;
    }

    public HTML putProperty(String key, String value) {
        property.put(key, value);
        return this;
    }

    public HTML addSubItem(Object html) {
        subItems.add(html);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('<').append(type);
        // Attributes come out in HashMap iteration order, not insertion order, and their values
        // are written as given.
        for (Map.Entry<String, String> p : property.entrySet()) {
            builder.append(' ').append(p.getKey()).append("=\"").append(p.getValue()).append("\"");
        }
        builder.append('>');
        for (Object obj : subItems) {
            // Children render through toString in insertion order, so nested HTML expands
            // recursively and strings go in unchanged; a null child throws NullPointerException.
            builder.append(obj.toString());
        }
        builder.append("</").append(type).append('>');
        return builder.toString();
    }
}
