/*
 * Lenient readers for untyped JSON maps used by the DDP code, turning absent or mistyped values
 * into empty defaults.
 */
package io.lookback.awesome.ddp;

import java.util.HashMap;
import java.util.Map;

public class Util {
    /**
     * Returns a new map holding only the string-keyed entries, so edits to the result leave the
     * source untouched. A missing or non-map value gives a new empty map.
     */
    public static Map<String, Object> getMapField(Map<String, Object> map, String name) {
        Object value = map.get(name);
        if (value instanceof Map<?, ?>) {
            Map<?, ?> oldMap = (Map<?, ?>) value;
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> e : oldMap.entrySet()) {
                Object key = e.getKey();
                if (key instanceof String) {
                    result.put((String) key, e.getValue());
                }
            }
            return result;
        } else {
            return new HashMap<>();
        }
    }

    /**
     * A missing, null or non-string value becomes "", so callers need no null checks.
     */
    public static String getStringField(Map<String, Object> map, String name) {
        Object value = map.get(name);
        return (value instanceof String) ? (String) value : "";
    }
}
