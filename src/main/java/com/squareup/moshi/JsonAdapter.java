/*
 * Base type for decoders that turn JSON into values, plus the factory contract Moshi uses to find
 * them. The string entry point runs the abstract reader-based fromJson and enforces full
 * consumption unless isLenient says otherwise. nullSafe wraps any adapter so that JSON null is
 * handled first.
 */
package com.squareup.moshi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

import okio.Buffer;

public abstract class JsonAdapter<T> {
    @CheckReturnValue
    public abstract @Nullable T fromJson(JsonReader reader);

    @CheckReturnValue
    @SneakyThrows
    public final @Nullable T fromJson(String json) {
        JsonReader reader = JsonReader.of(new Buffer().writeUtf8(json));
        T result = fromJson(reader);
        // After the value, any token other than END_DOCUMENT raises JsonDataException, so trailing
        // data is rejected rather than ignored.
        if (!isLenient() && reader.peek() != JsonReader.Token.END_DOCUMENT) {
            throw new JsonDataException("JSON document was not fully consumed.");
        }
        return result;
    }

    // When true, fromJson(String) does not require the whole document to be consumed.
    boolean isLenient() {
        return false;
    }

    @CheckReturnValue
    public final JsonAdapter<T> nullSafe() {
        final JsonAdapter<T> delegate = this;
        return new JsonAdapter<T>() {
            @Override
            @Nullable
            @SneakyThrows
            public T fromJson(JsonReader reader) {
                if (reader.peek() == JsonReader.Token.NULL) {
                    // nextNull consumes the null token and returns null, so the delegate never
                    // sees it.
                    return reader.nextNull();
                }
                return delegate.fromJson(reader);
            }

            @Override
            boolean isLenient() {
                // Forwarded so that wrapping does not change the full-consumption check.
                return delegate.isLenient();
            }

            @Override
            public String toString() {
                return delegate + ".nullSafe()";
            }
        };
    }

    public interface Factory {
        @CheckReturnValue
        @Nullable
        JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi);
    }
}
