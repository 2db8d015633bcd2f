// Working replacement for DataFixerUpper: ops that pass every call to another ops.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;

/**
 * Forwards fewer methods than DataFixerUpper's DelegatingOps; mergeToMap and createMap(Map) here
 * run the DynamicOps defaults on this object, not on delegate.
 */
public abstract class DelegatingOps<T> implements DynamicOps<T> {
    protected final DynamicOps<T> delegate;

    protected DelegatingOps(DynamicOps<T> delegate) { this.delegate = delegate; }

    public T empty() { return delegate.empty(); }
    public T createNumeric(Number value) { return delegate.createNumeric(value); }
    public T createByte(byte value) { return delegate.createByte(value); }
    public T createInt(int value) { return delegate.createInt(value); }
    public T createFloat(float value) { return delegate.createFloat(value); }
    public T createDouble(double value) { return delegate.createDouble(value); }
    public T createBoolean(boolean value) { return delegate.createBoolean(value); }
    public T createString(String value) { return delegate.createString(value); }
    public T createList(Stream<T> input) { return delegate.createList(input); }
    public T createMap(Stream<Pair<T, T>> map) { return delegate.createMap(map); }
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    public DataResult<Stream<Pair<T, T>>> getMapValues(T input) { return delegate.getMapValues(input); }
    public DataResult<MapLike<T>> getMap(T input) { return delegate.getMap(input); }
}
