// Stand-in for Minecraft's SimpleSoundInstance (one sound to play; the stand-in has no audio, so no pitch or volume).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance {
    private final SoundEvent sound;

    private SimpleSoundInstance(SoundEvent sound) {
        this.sound = sound;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound);
    }

    public ResourceLocation getLocation() {
        return sound.getLocation();
    }
}
