/*
 * Shows a player a titled message whose body formats cents as a two-decimal amount. It tries the
 * notifications mod's version-1 API first and returns when that send reports true. Otherwise,
 * including after any reflective or runtime error, it falls back to a chat message.
 */
package pt.lanvilia.compat;

import java.math.BigDecimal;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class NotificationsBridge {
    private NotificationsBridge() {
    }

    public static void send(ServerPlayer target, String key, long cents) {
        Component heading = Component.translatable("notification.lanvilia.title");
        // Scale 2 turns 12345 into "123.45" and 5 into "0.05". toPlainString keeps the exponent
        // notation out.
        Component body = Component.translatable(key, BigDecimal.valueOf(cents, 2).toPlainString());
        if (ModList.get().isLoaded("realmnotifications")) {
            try {
                Class<?> api = Class.forName("pt.realmnotifications.api.NotificationsApi");
                if (api.getField("VERSION").getInt(null) == 1
                        && Boolean.TRUE.equals(api.getMethod("send", ServerPlayer.class, String.class,
                        Component.class, Component.class).invoke(null, target, "info", heading, body))) return;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        // The false argument sends the text to chat instead of the action bar.
        target.displayClientMessage(heading.copy().append(Component.literal(": ")).append(body), false);
    }
}
