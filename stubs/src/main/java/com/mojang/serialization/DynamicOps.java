// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: a serialized format (the stand-in knows JSON only).
package com.mojang.serialization;

public interface DynamicOps<T> {
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
