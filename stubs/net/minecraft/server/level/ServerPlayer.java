// Stand-in for Minecraft's ServerPlayer (the game is not served here): the integrated server's local player.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ServerPlayer {
    private final String name;

    public ServerPlayer(String name) {
        this.name = name;
    }

    public String getScoreboardName() { return name; }

    /** The integrated server hands the message to its one client's chat. */
    public void sendSystemMessage(Component message) {
        Minecraft.m_91087_().addChat(message);
    }
}
