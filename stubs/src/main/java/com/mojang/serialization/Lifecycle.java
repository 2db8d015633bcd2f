// Working replacement for DataFixerUpper: the stability tag of registry data (kept, not checked).
package com.mojang.serialization;

public class Lifecycle {
}
