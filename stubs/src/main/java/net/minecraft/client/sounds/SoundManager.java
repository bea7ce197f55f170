// Stand-in for Minecraft's SoundManager: the host reports each sound a client plays.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

import standin.Host;

public class SoundManager {
    private final Minecraft client;

    public SoundManager(Minecraft client) {
        this.client = client;
    }

    public void play(SimpleSoundInstance sound) {
        Host.out.printf("[%s] sound %s%n", client.player.getGameProfile().getName(), sound.getLocation());
    }
}
