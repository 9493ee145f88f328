package org.bukkit.persistence;

/**
 * Stand-in for the server API type of this name, not the real one: how a value is kept in a data container.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new Simple<>(String.class);
    PersistentDataType<Boolean, Boolean> BOOLEAN = new Simple<>(Boolean.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    /** A type whose values are kept as they are. */
    record Simple<T>(Class<T> type) implements PersistentDataType<T, T> {

        @Override
        public Class<T> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<T> getComplexType() {
            return type;
        }

        @Override
        public T toPrimitive(T complex, PersistentDataAdapterContext context) {
            return complex;
        }

        @Override
        public T fromPrimitive(T primitive, PersistentDataAdapterContext context) {
            return primitive;
        }
    }
}
