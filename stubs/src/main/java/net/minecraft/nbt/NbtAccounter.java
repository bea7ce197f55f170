// Stand-in for Minecraft's NbtAccounter (limits what a read may allocate).
package net.minecraft.nbt;

import java.io.IOException;

public final class NbtAccounter {
    private final long quota;
    private long used;
    private int depth;

    private NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    int array(int length, int width) throws IOException {
        if (length < 0) throw new IOException("Negative length");
        used += (long) length * width;
        if (used > quota) throw new IOException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
        return length;
    }

    void enter() throws IOException {
        if (++depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
    }

    void leave() { depth--; }
}
