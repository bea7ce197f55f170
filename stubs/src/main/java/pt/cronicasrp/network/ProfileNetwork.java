// Stand-in for Crônicas RP's ProfileNetwork (sends the profile screen state to the player's client).
package pt.cronicasrp.network;

import net.minecraft.server.level.ServerPlayer;

public final class ProfileNetwork {
    /** The stand-in has no Crônicas client screen to refresh, so nothing is sent. */
    public static void send(ServerPlayer player, int kind, String data) {
    }
}
