/*
 * Builds a reflective toString for subclasses. appendFields recurses up the class chain before
 * listing each level's own non-static fields, so inherited fields come first, and it stops at
 * Printable itself.
 */
package io.lookback.sdk.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of plain data classes: toString lists every instance field, superclass fields first, as
 * ClassName{name=value, ...}.
 */
public class Printable {
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendFields(getClass(), sb);
        return getClass().getSimpleName() + "{" + sb + "}";
    }

    private void appendFields(Class<?> type, StringBuilder sb) {
        if (type == Printable.class) {
            return;
        }
        // Recursing before the loop fixes the order: for B extends A extends Printable, A's fields
        // print before B's.
        appendFields(type.getSuperclass(), sb);
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            // sb is shared across all levels, so this puts ", " before every field except the very
            // first.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(field.getName()).append('=');
            try {
                sb.append(field.get(this));
            } catch (IllegalAccessException e) {
                sb.append('?');
            }
        }
    }
}
