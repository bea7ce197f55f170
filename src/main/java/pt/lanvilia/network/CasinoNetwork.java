/*
 * Registers the two casino payloads under network version "3" and sends them in each direction. A
 * client request travels as an Action packet. Its handler queues a call to CasinoService with the
 * operation and JSON text. A server snapshot travels as a Snapshot packet, whose JSON is handed to
 * CasinoScreen on the client. register has to run during payload registration, before send or
 * request can work.
 */
package pt.lanvilia.network;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import pt.lanvilia.client.CasinoScreen;
import pt.lanvilia.service.CasinoService;

public final class CasinoNetwork {
    private CasinoNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToServer(CasinoPackets.Action.TYPE, CasinoPackets.Action.CODEC,
                (packet, context) -> {
                    // Only packets from a server player are acted on. Any other sender context is
                    // dropped without a reply.
                    if (context.player() instanceof ServerPlayer player) {
                        // The handler may run off the game thread, so enqueueWork defers the
                        // service call onto the main thread.
                        context.enqueueWork(() -> CasinoService.action(player,
                                packet.operation(), packet.json()));
                    }
                });
        registrar.playToClient(CasinoPackets.Snapshot.TYPE, CasinoPackets.Snapshot.CODEC,
                (packet, context) -> context.enqueueWork(() ->
                        CasinoScreen.receive(packet.json())));
    }

    public static void send(ServerPlayer player, JsonObject snapshot) {
        String json = snapshot.toString();
        // The limit is 65536 characters, the same cap the Snapshot codec uses. Checking it here
        // fails early with a localized error key instead of an encoder error.
        if (json.length() > 64 * 1024) {
            throw new IllegalStateException("error.lanvilia.invalid_request");
        }
        PacketDistributor.sendToPlayer(player, new CasinoPackets.Snapshot(json));
    }

    public static void request(String operation, JsonObject payload) {
        // The payload is sent as compact JSON text, so it must fit the 2048-character cap in the
        // Action codec.
        PacketDistributor.sendToServer(new CasinoPackets.Action(operation,
                payload.toString()));
    }
}
