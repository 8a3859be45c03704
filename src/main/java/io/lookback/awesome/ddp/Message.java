/*
 * Wraps one raw DDP message map and reads typed values from it through Util. Missing or mistyped
 * entries come back as empty strings, empty maps or an empty list rather than null.
 */
package io.lookback.awesome.ddp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Has methods to query and retrieve fields from Meteor messages.
 */
public class Message {
    private final Map<String, Object> fields;

    public Message(Map<String, Object> fields) {
        this.fields = fields;
    }

    /**
     * Keeps only the string entries of "cleared". A missing or non-list value gives a new empty
     * list.
     */
    public List<String> getCleared() {
        Object value = fields.get("cleared");
        List<String> result = new ArrayList<>();
        if (value instanceof List<?>) {
            List<?> values = (List<?>) value;
            for (Object v : values) {
                if (v instanceof String) {
                    result.add((String) v);
                }
            }
        }
        return result;
    }

    public String getCollectionName() {
        return Util.getStringField(fields, "collection");
    }

    public Map<String, Object> getFields() {
        return Util.getMapField(fields, "fields");
    }

    public String getId() {
        return Util.getStringField(fields, "id");
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    public String type() {
        return Util.getStringField(fields, "msg");
    }
}
