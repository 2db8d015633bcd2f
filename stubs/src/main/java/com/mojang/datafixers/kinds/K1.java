// Working replacement for DataFixerUpper: marker for a type constructor.
package com.mojang.datafixers.kinds;

public interface K1 {
}
