/*
 * Supplies Moshi adapters that decode JSON arrays into collections and picks the concrete
 * collection by the declared raw type. The factory maps List and Collection to ArrayList and Set
 * to LinkedHashSet, and declines every other type and any annotated request. Each subclass only
 * supplies newCollection, and fromJson fills that collection using the shared element adapter.
 */
package com.squareup.moshi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

abstract class CollectionJsonAdapter<C extends Collection<T>, T> extends JsonAdapter<C> {
    public static final JsonAdapter.Factory FACTORY =
            new JsonAdapter.Factory() {
                @Override
                public @Nullable
                JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
                    Class<?> rawType = Types.getRawType(type);
                    if (!annotations.isEmpty()) return null;
                    JsonAdapter<?> result;
                    // Only these exact interfaces match; concrete types such as ArrayList or
                    // HashSet fall through to other factories.
                    if (rawType == List.class || rawType == Collection.class) {
                        result = newArrayListAdapter(type, moshi);
                    } else if (rawType == Set.class) {
                        result = newLinkedHashSetAdapter(type, moshi);
                    } else {
                        return null;
                    }
                    // nullSafe makes a JSON null decode to null instead of reaching beginArray.
                    return result.nullSafe();
                }
            };

    private final JsonAdapter<T> elementAdapter;

    /**
     * Private, so the only instances are the two anonymous subclasses built by the static helpers.
     */
    private CollectionJsonAdapter(JsonAdapter<T> elementAdapter) {
        this.elementAdapter = elementAdapter;
    }

    static <T> JsonAdapter<Collection<T>> newArrayListAdapter(Type type, Moshi moshi) {
        Type elementType = Types.collectionElementType(type, Collection.class);
        JsonAdapter<T> elementAdapter = moshi.adapter(elementType);
        return new CollectionJsonAdapter<Collection<T>, T>(elementAdapter) {
            @Override
            Collection<T> newCollection() {
                return new ArrayList<>();
            }
        };
    }

    static <T> JsonAdapter<Set<T>> newLinkedHashSetAdapter(Type type, Moshi moshi) {
        Type elementType = Types.collectionElementType(type, Collection.class);
        JsonAdapter<T> elementAdapter = moshi.adapter(elementType);
        return new CollectionJsonAdapter<Set<T>, T>(elementAdapter) {
            @Override
            Set<T> newCollection() {
                // Keeps JSON order and drops duplicates, so [2,1,2] decodes to 2, 1.
                return new LinkedHashSet<>();
            }
        };
    }

    abstract C newCollection();

    @Override
    @SneakyThrows
    public C fromJson(JsonReader reader) {
        // Creates a new collection for each call, so decoded results never share state.
        C result = newCollection();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(elementAdapter.fromJson(reader));
        }
        reader.endArray();
        return result;
    }

    @Override
    public String toString() {
        return elementAdapter + ".collection()";
    }
}
