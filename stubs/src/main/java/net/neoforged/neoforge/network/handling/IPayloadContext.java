// Stand-in for NeoForge's IPayloadContext (the receiving side of one payload).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server, the client's own player on a client. */
    Player player();

    /** Runs the work on the receiving side's main thread. */
    void enqueueWork(Runnable work);
}
