// Working replacement for DataFixerUpper: read access to an encoded map.
package com.mojang.serialization;

public interface MapLike<T> {
    T get(T key);

    T get(String key);
}
