// Stand-in for Minecraft's client (the game is not served here): game directory, screen, player, chat and textures.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;

public class Minecraft {
    private static Minecraft instance;

    public final File f_91069_;
    public Screen f_91080_;
    public LocalPlayer f_91074_;
    /** The chat as the player reads it, one line a message. */
    public final List<String> chat = new ArrayList<>();
    private final TextureManager textureManager = new TextureManager();

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    /** Runs the task on the client thread: here, at once. */
    public void execute(Runnable task) {
        task.run();
    }

    /** Opens the screen at the window's size, or closes the open one with null. */
    public void m_91152_(Screen screen) {
        // Null always closes here; Minecraft opens its title screen when no world is loaded.
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, 854, 480);
    }

    public TextureManager m_91097_() { return textureManager; }

    /** Shows the message in the chat, without its § colour codes. */
    public void addChat(Component message) {
        chat.add(message.getString().replaceAll("§.", ""));
    }
}
