// Stand-in for Minecraft's LocalPlayer (the game is not served here): shows messages in the client's chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    /**
     * actionBar is ignored here: the game shows such messages above the hotbar, not in chat.
     */
    public void m_5661_(Component message, boolean actionBar) {
        Minecraft.m_91087_().addChat(message);
    }
}
