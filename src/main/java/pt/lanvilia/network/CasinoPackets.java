/*
 * Declares the casino's two custom payload records and their stream codecs. Action carries an
 * operation name and JSON text from client to server, and Snapshot carries JSON text back. Each
 * codec writes and reads its fields in the same order with the same length caps, so the writer and
 * reader of a pair must change together.
 */
package pt.lanvilia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class CasinoPackets {
    private CasinoPackets() {
    }

    public record Action(String operation, String json)
            implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("lanvilia", "action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action>
                CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    // A longer string fails when encoded, and the matching readUtf limit rejects
                    // oversized input when decoded. The operation is capped at 16 characters and
                    // the JSON at 2048.
                    buffer.writeUtf(packet.operation, 16);
                    buffer.writeUtf(packet.json, 2048);
                },
                buffer -> new Action(buffer.readUtf(16), buffer.readUtf(2048)));

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    public record Snapshot(String json) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("lanvilia", "snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC =
                StreamCodec.of(
                        (buffer, packet) -> buffer.writeUtf(packet.json, 64 * 1024),
                        buffer -> new Snapshot(buffer.readUtf(64 * 1024)));

        @Override
        public Type<Snapshot> type() {
            return TYPE;
        }
    }
}
