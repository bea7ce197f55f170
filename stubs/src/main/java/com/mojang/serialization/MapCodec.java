// Stand-in for DataFixerUpper's MapCodec (blocks declare one; nothing decodes through it here).
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
