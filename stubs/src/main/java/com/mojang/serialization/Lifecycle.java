// Working replacement for DataFixerUpper: the stability tag of registry data (kept, not checked).
package com.mojang.serialization;

public class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle();
    private static final Lifecycle EXPERIMENTAL = new Lifecycle();

    public static Lifecycle stable() { return STABLE; }

    public static Lifecycle experimental() { return EXPERIMENTAL; }
}
