// Stand-in for the Hytale server (stubs/): decodes page event data into an object, field by field.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Makes a fresh object and sets each appended field whose key the data holds.
 */
public final class BuilderCodec<T> {
    private final Supplier<T> supplier;
    private final List<BiConsumer<T, Map<String, String>>> fields;

    private BuilderCodec(Supplier<T> supplier, List<BiConsumer<T, Map<String, String>>> fields) {
        this.supplier = supplier;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(supplier);
    }

    /**
     * Host side: fields whose key is absent keep the value the supplier gave them.
     */
    public T decode(Map<String, String> data) {
        T value = supplier.get();
        for (BiConsumer<T, Map<String, String>> field : fields) {
            field.accept(value, data);
        }
        return value;
    }

    public interface Setter<T, F> {
        void set(T target, F value, ExtraInfo extraInfo);
    }

    public static final class Builder<T> {
        private final Supplier<T> supplier;
        private final List<BiConsumer<T, Map<String, String>>> fields = new ArrayList<>();

        private Builder(Supplier<T> supplier) {
            this.supplier = supplier;
        }

        /**
         * The getter serves encoding, which the stand-in never does.
         */
        public <F> FieldBuilder<T> append(KeyedCodec<F> codec, Setter<T, F> setter, BiFunction<T, ExtraInfo, F> getter) {
            return new FieldBuilder<>(this, (target, data) -> {
                F value = codec.decode(data);
                if (value != null) {
                    setter.set(target, value, new ExtraInfo());
                }
            });
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(supplier, fields);
        }
    }

    public static final class FieldBuilder<T> {
        private final Builder<T> owner;
        private final BiConsumer<T, Map<String, String>> field;

        private FieldBuilder(Builder<T> owner, BiConsumer<T, Map<String, String>> field) {
            this.owner = owner;
            this.field = field;
        }

        public Builder<T> add() {
            owner.fields.add(field);
            return owner;
        }
    }
}
