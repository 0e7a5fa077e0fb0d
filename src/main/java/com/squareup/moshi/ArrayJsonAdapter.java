/*
 * Supplies Moshi adapters for array types and decodes each element with the adapter Moshi resolves
 * for the component type. The factory declines non-array or annotated types by returning null.
 * Accepted adapters are wrapped by nullSafe, so a JSON null decodes to null.
 */
package com.squareup.moshi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * Decodes a JSON array into a Java array whose runtime component type is elementClass.
 */
final class ArrayJsonAdapter extends JsonAdapter<Object> {
    public static final JsonAdapter.Factory FACTORY =
            new JsonAdapter.Factory() {
                @Override
                public @Nullable
                JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
                    Type elementType = Types.arrayComponentType(type);
                    if (elementType == null) return null;
                    if (!annotations.isEmpty()) return null;
                    // The raw class is used, so a generic component such as List<String> yields a
                    // List[] at runtime.
                    Class<?> elementClass = Types.getRawType(elementType);
                    JsonAdapter<Object> elementAdapter = moshi.adapter(elementType);
                    return new ArrayJsonAdapter(elementClass, elementAdapter).nullSafe();
                }
            };
    private final Class<?> elementClass;
    private final JsonAdapter<Object> elementAdapter;

    ArrayJsonAdapter(Class<?> componentType, JsonAdapter<Object> elementAdapter) {
        this.elementClass = componentType;
        this.elementAdapter = elementAdapter;
    }

    @Override
    @SneakyThrows
    public Object fromJson(JsonReader reader) {
        // Elements are collected in a list first because the count is known only after endArray.
        // For a primitive component, Array.set unboxes each value, so a null element makes it
        // throw IllegalArgumentException.
        List<Object> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(elementAdapter.fromJson(reader));
        }
        reader.endArray();
        Object array = Array.newInstance(elementClass, list.size());
        for (int i = 0; i < list.size(); i++) {
            Array.set(array, i, list.get(i));
        }
        return array;
    }

    @Override
    public String toString() {
        return elementAdapter + ".array()";
    }
}
