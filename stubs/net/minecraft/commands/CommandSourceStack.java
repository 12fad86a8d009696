// Stand-in for Minecraft's CommandSourceStack (the game is not served here): who runs a command, and where answers go.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps the server, player and permission level fixed; unlike Minecraft, m_288197_ ignores
 * broadcastToAdmins, so operators get no copy.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer m_81377_() { return server; }

    public ServerPlayer getPlayer() { return player; }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        player.sendSystemMessage(message.get());
    }

    public void m_81352_(Component message) {
        player.sendSystemMessage(message);
    }
}
