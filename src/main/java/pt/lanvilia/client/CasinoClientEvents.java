/*
 * Binds CasinoRenderer to the shared machine block entity type on the client when renderers are
 * registered, so every casino block is drawn by the same renderer.
 */
package pt.lanvilia.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import pt.lanvilia.blockentity.CasinoBlockEntities;

@EventBusSubscriber(modid = "lanvilia", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CasinoClientEvents {
    private CasinoClientEvents() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(CasinoBlockEntities.MACHINE.get(), CasinoRenderer::new);
    }
}
