// Stand-in for Minecraft's integrated server (the game is not served here): its directory, players and commands.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class MinecraftServer {
    private final File serverDirectory;
    public final List<ServerPlayer> players = new ArrayList<>();
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public MinecraftServer(File serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    public File m_6237_() { return serverDirectory; }
}
