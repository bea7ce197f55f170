// Stand-in for NeoForge's PacketDistributor: encodes with the registered StreamCodec, decodes on the other
// side and hands the copy to that side's handler (the client's work runs inside Minecraft.serve).
package net.neoforged.neoforge.network;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.Host;

public final class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft client = Host.clientOf(player);
        if (client == null) return;
        CustomPacketPayload copy = transfer(PayloadRegistrar.TO_CLIENT, payload);
        Host.out.println("[" + player.getGameProfile().getName() + "] payload " + payload.type().id());
        // With no client for the player the payload is dropped silently, and delivery is an
        // in-process encode and decode instead of a send over the player's network connection as
        // in NeoForge.
        Minecraft.serve(client, () -> handle(PayloadRegistrar.TO_CLIENT, copy, client.player, work -> Minecraft.serve(client, work)));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || !(client.player instanceof ServerPlayer sender)) throw new IllegalStateException("No client is connected");
        CustomPacketPayload copy = transfer(PayloadRegistrar.TO_SERVER, payload);
        // The server handler runs at once on the calling thread, and its enqueued work runs
        // immediately too; NeoForge sends the payload over the connection and handles it later on
        // the server.
        handle(PayloadRegistrar.TO_SERVER, copy, sender, Runnable::run);
    }

    @SuppressWarnings("unchecked")
    private static PayloadRegistrar.Registration<CustomPacketPayload> registration(Map<ResourceLocation, PayloadRegistrar.Registration<?>> side, CustomPacketPayload payload) {
        var registration = (PayloadRegistrar.Registration<CustomPacketPayload>) side.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        return registration;
    }

    private static CustomPacketPayload transfer(Map<ResourceLocation, PayloadRegistrar.Registration<?>> side, CustomPacketPayload payload) {
        var registration = registration(side, payload);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(RegistryAccess.EMPTY);
        registration.codec().encode(buffer, payload);
        return registration.codec().decode(buffer);
    }

    private static void handle(Map<ResourceLocation, PayloadRegistrar.Registration<?>> side, CustomPacketPayload payload, Player player,
            Consumer<Runnable> mainThread) {
        registration(side, payload).handler().handle(payload, new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public void enqueueWork(Runnable work) { mainThread.accept(work); }
        });
    }
}
