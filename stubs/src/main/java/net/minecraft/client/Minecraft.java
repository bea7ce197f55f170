// Stand-in for Minecraft's client: one per joined player; getInstance() is the client the host serves now.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    /** The scaled GUI size every screen gets (a 1920x1080 window at GUI scale 2). */
    private static final int GUI_WIDTH = 960, GUI_HEIGHT = 540;
    private static Minecraft current;
    public Player player;
    public Level level;
    public final Font font = new Font();
    public Screen screen;
    private final SoundManager soundManager = new SoundManager(this);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public Minecraft(Player player, Level level) {
        this.player = player;
        this.level = level;
    }

    public static Minecraft getInstance() {
        return current;
    }

    /** Runs work as this client (getInstance() == client), then restores the client served before. */
    public static void serve(Minecraft client, Runnable work) {
        Minecraft before = current;
        current = client;
        try {
            work.run();
        } finally {
            current = before;
        }
    }

    /** Runs the task now when this client is being served, else on its next tick. */
    public void execute(Runnable task) {
        if (current == this) task.run();
        else tasks.add(task);
    }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public void tick() {
        serve(this, () -> {
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            if (screen != null) screen.tick();
        });
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }
}
