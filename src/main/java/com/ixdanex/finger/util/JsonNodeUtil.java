/*
 * Reads typed values from a Jackson tree by following a path of field names, returning null when
 * the path is missing or ends at a JSON null.
 */
package com.ixdanex.finger.util;

import org.codehaus.jackson.JsonNode;

public class JsonNodeUtil {
    public static boolean isNull(JsonNode node) {
        // Treats a missing node and a JSON null node alike.
        return node == null || node.isNull();
    }

    public static JsonNode getJsonNode(JsonNode node, String... keys) {
        // Stops as soon as a key is absent and returns null; with no keys the input node is
        // returned.
        for (int i = 0; node != null && i < keys.length; i++) {
            String key = keys[i];
            node = node.get(key);
        }

        return node;
    }

    public static String getString(JsonNode node, String... keys) {
        JsonNode jsonNode = getJsonNode(node, keys);
        return isNull(jsonNode) ? null : jsonNode.asText();
    }

    public static Integer getInteger(JsonNode node, String... keys) {
        JsonNode jsonNode = getJsonNode(node, keys);
        // asInt converts text and other values and gives 0 for values it cannot convert, so only
        // missing or null nodes yield null.
        return isNull(jsonNode) ? null : jsonNode.asInt();
    }

    public static Long getLong(JsonNode node, String... keys) {
        JsonNode jsonNode = getJsonNode(node, keys);
        return isNull(jsonNode) ? null : jsonNode.asLong();
    }

    public static Double getDouble(JsonNode node, String... keys) {
        JsonNode jsonNode = getJsonNode(node, keys);
        return isNull(jsonNode) ? null : jsonNode.asDouble();
    }

    public static Boolean getBoolean(JsonNode node, String... keys) {
        JsonNode jsonNode = getJsonNode(node, keys);
        return isNull(jsonNode) ? null : jsonNode.asBoolean();
    }
}
