/*
 * Registers /cg for playing and stopping videos. With a targets argument, which is gated by
 * m_6761_(2), the server checks the file against its own mp4 directory and sends a CGBindPacket to
 * each selected player. Without targets, play and stop run locally through CGClient.
 * NoClassDefFoundError is caught alongside Exception for contexts where client classes cannot
 * load. list prints the matching files with their sizes.
 */
package net.welrilio.lumina_flow.cg;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.welrilio.lumina_flow.network.CGBindPacket;
import net.welrilio.lumina_flow.network.CGNetwork;

/**
 * Video playback command system.
 *
 * /cg play <file>           -- play video locally
 * /cg play <file> <targets> -- send play command to players (OP required)
 * /cg stop                  -- stop local playback
 * /cg stop <targets>        -- send stop to players (OP required)
 * /cg list                  -- list video files in mp4/
 */
@Mod.EventBusSubscriber(modid = "lumina_flow", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CGCommand {

    /**
     * Matches case-insensitively on the suffix, so "Intro.MP4" and "a.wmv" pass and "clip.mkv"
     * does not.
     */
    private static final FilenameFilter MP4_FILTER = (dir, name) ->
        name.toLowerCase().endsWith(".mp4") || name.toLowerCase().endsWith(".wmv");

    /** Get the mp4/ directory under the source's server directory, falling back to ./mp4. */
    private static File getMp4Dir(CommandSourceStack source) {
        try {
            return new File(source.m_81377_().m_6237_(), "mp4");
        } catch (Exception e) {
            // A relative path, resolved against the process working directory.
            return new File("mp4");
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // word() accepts only unquoted characters such as letters, digits, "_", "-", "." and "+",
        // so a file name containing spaces cannot be entered here.
        event.getDispatcher().register(
            Commands.m_82127_("cg")
                .then(Commands.m_82127_("play")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(CGCommand::suggestFiles)
                        .executes(ctx -> play(ctx.getSource(),
                            StringArgumentType.getString(ctx, "name"), null))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                            .requires(s -> s.m_6761_(2))
                            .executes(ctx -> play(ctx.getSource(),
                                StringArgumentType.getString(ctx, "name"),
                                EntityArgument.m_91477_(ctx, "targets"))))))
                .then(Commands.m_82127_("stop")
                    .executes(ctx -> stop(ctx.getSource(), null))
                    .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> stop(ctx.getSource(),
                            EntityArgument.m_91477_(ctx, "targets")))))
                .then(Commands.m_82127_("list")
                    .executes(ctx -> list(ctx.getSource()))));
    }

    private static CompletableFuture<Suggestions> suggestFiles(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Uses the same directory as play and list; a missing directory, or a null result from
        // listFiles, gives no suggestions.
        File mp4 = getMp4Dir(ctx.getSource());
        if (!mp4.exists()) return builder.buildFuture();
        File[] files = mp4.listFiles(MP4_FILTER);
        if (files != null) {
            for (File f : files) builder.suggest(f.getName());
        }
        return builder.buildFuture();
    }

    private static int play(CommandSourceStack source, String name,
                             Collection<ServerPlayer> targets) {
        // A null or empty target collection falls through to local playback.
        if (targets != null && !targets.isEmpty()) {
            // Server: send play to targets
            File mp4 = getMp4Dir(source);
            File video = new File(mp4, name);
            // The file is validated only against this side's mp4 directory, with the same
            // containment check as CGClient, before any packet is sent.
            if (!isInside(mp4, video) || !video.exists()) {
                source.m_81352_(Component.m_237113_("§cFile not found: " + name));
                return 0;
            }
            for (ServerPlayer player : targets) {
                // Sends one packet per player, each addressed through its own PLAYER distributor.
                CGNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new CGBindPacket("play", name));
            }
            source.m_288197_(() -> Component.m_237113_(
                    "§aSent play to " + targets.size() + " player(s)"), true);
            return 1;
        }
        return clientPlay(source, name);
    }

    private static boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks readiness first so a missing FFmpeg gets its own message. A false result from
     * loadAndPlay, or any caught throwable, ends in the generic load failure with 0.
     */
    private static int clientPlay(CommandSourceStack source, String name) {
        try {
            CGClient.init();
            if (!CGClient.engine().isReady()) {
                source.m_81352_(Component.m_237113_("§cFFmpeg not available"));
                return 0;
            }
            // A true result means the file opened; the screen switch and play() still wait on the
            // main thread queue.
            if (CGClient.loadAndPlay(name)) {
                source.m_288197_(() -> Component.m_237113_("§aPlaying: " + name), false);
                return 1;
            }
        } catch (NoClassDefFoundError | Exception e) {
            // CGClient not available (server-only context)
        }
        source.m_81352_(Component.m_237113_("§cFailed to load video: " + name));
        return 0;
    }

    /**
     * The remote stop carries an empty name because only the action matters. A local stop that
     * throws advises using the targeted form instead.
     */
    private static int stop(CommandSourceStack source, Collection<ServerPlayer> targets) {
        if (targets != null && !targets.isEmpty()) {
            for (ServerPlayer player : targets) {
                CGNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new CGBindPacket("stop", ""));
            }
            source.m_288197_(() -> Component.m_237113_(
                    "§eSent stop to " + targets.size() + " player(s)"), false);
            return 1;
        }
        // Local stop (client)
        try {
            CGClient.stop();
            source.m_288197_(() -> Component.m_237113_("§eStopped"), false);
            return 1;
        } catch (NoClassDefFoundError | Exception e) {
            source.m_81352_(Component.m_237113_("§cUse /cg stop <targets> from server"));
            return 0;
        }
    }

    /**
     * Returns 1 even when the directory or the files are missing; those cases only produce a grey
     * note.
     */
    private static int list(CommandSourceStack source) {
        File mp4 = getMp4Dir(source);
        if (!mp4.exists() || !mp4.isDirectory()) {
            source.m_288197_(() -> Component.m_237113_("§7No mp4/ directory found"), false);
            return 1;
        }
        File[] files = mp4.listFiles(MP4_FILTER);
        if (files == null || files.length == 0) {
            source.m_288197_(() -> Component.m_237113_("§7No video files found in mp4/"), false);
            return 1;
        }
        source.m_288197_(() -> Component.m_237113_("§6=== Videos in mp4/ ==="), false);
        for (File f : files) {
            source.m_288197_(() -> Component.m_237113_(
                " §7" + f.getName() + " §8(" + (f.length() / 1024 / 1024) + "MB)"), false);
        }
        return 1;
    }
}
