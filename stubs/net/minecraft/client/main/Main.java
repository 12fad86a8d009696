// Stand-in for the game's launcher (Minecraft and Forge are not served here): boots the mod as they do, then runs typed commands.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.welrilio.lumina_flow.Lumina_flow;
import net.welrilio.lumina_flow.ShaderCommand;
import net.welrilio.lumina_flow.cg.CGCommand;

public class Main {
    public static void main(String[] args) throws IOException {
        File gameDir = new File("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = new File(args[i + 1]);
        }
        CommandSourceStack player = boot(gameDir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The game's launcher opens the game window and runs its loop; this one reads typed lines
        // from standard input until it ends.
        for (String line; (line = in.readLine()) != null; ) {
            handle(line, player).forEach(System.out::println);
        }
    }

    /** Starts the client and the integrated server in gameDir, and the mod as Forge does; returns the local player's source. */
    public static CommandSourceStack boot(File gameDir) {
        gameDir.mkdirs();
        Minecraft client = new Minecraft(gameDir);
        client.f_91074_ = new LocalPlayer();
        MinecraftServer server = new MinecraftServer(gameDir);
        ServerPlayer player = new ServerPlayer("Dev");
        server.players.add(player);

        new Lumina_flow();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
        IEventBus forgeBus = new EventBus();
        forgeBus.register(ShaderCommand.class);
        forgeBus.register(CGCommand.class);
        forgeBus.post(new RegisterCommandsEvent(server.dispatcher));
        return new CommandSourceStack(server, player, 4);   // singleplayer with cheats
    }

    /** One typed line: "/command" runs as the source, text ending in Tab is completed; returns the lines shown. */
    public static List<String> handle(String line, CommandSourceStack source) {
        CommandDispatcher<CommandSourceStack> dispatcher = source.m_81377_().dispatcher;
        String text = line.startsWith("/") ? line.substring(1) : line;
        if (line.endsWith("\t")) return dispatcher.getCompletionSuggestions(text.substring(0, text.length() - 1), source);
        if (!line.startsWith("/")) return List.of();
        List<String> chat = Minecraft.m_91087_().chat;
        int shown = chat.size();
        try {
            dispatcher.execute(text, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_("§c" + e.getMessage()));
        }
        return List.copyOf(chat.subList(shown, chat.size()));
    }
}
