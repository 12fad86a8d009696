/*
 * Registers a /shader command tree (list, set, off, reload, status) that reads and changes the
 * Iris shader pack configuration. Every subcommand has two forms, with or without a target entity
 * argument, and both call the same handler with only the command source, so the target does not
 * change what happens. Handlers that change settings write and save the Iris config first, then
 * hand Iris.reload to runOnClient, which runs it on the Minecraft main thread and reports back to
 * the same source. Most handlers return 1 even when an error is reported; only a missing pack in
 * set returns 0.
 */
package net.welrilio.lumina_flow;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.util.List;

import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lumina_flow")
public class ShaderCommand {

    /**
     * Offers every name from the Iris shaderpacks directory enumeration; an IOException leaves the
     * builder empty, so the player just sees no suggestions.
     */
    private static final SuggestionProvider<CommandSourceStack> SHADER_PACKS = (ctx, builder) -> {
        try {
            List<String> packs = Iris.getShaderpacksDirectoryManager().enumerate();
            for (String pack : packs) {
                builder.suggest(pack);
            }
        } catch (IOException ignored) {
        }
        return builder.buildFuture();
    };

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // One builder is reused for every subcommand, which works because Brigadier's then(...)
        // builds the child node when it is called, so each executes(...) is captured before the
        // next one replaces it.
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> targetArg =
                Commands.m_82129_("target", EntityArgument.m_91466_());

        event.getDispatcher().register(
                Commands.m_82127_("shader")

                .then(Commands.m_82127_("list")
                        .then(targetArg.executes(ctx -> listPacks(ctx.getSource())))
                        .executes(ctx -> listPacks(ctx.getSource())))

                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .suggests(SHADER_PACKS)
                                .then(targetArg.executes(ctx -> setPack(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "name"))))
                                .executes(ctx -> setPack(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "name")))))

                .then(Commands.m_82127_("off")
                        .then(targetArg.executes(ctx -> disableShaders(ctx.getSource())))
                        .executes(ctx -> disableShaders(ctx.getSource())))

                .then(Commands.m_82127_("reload")
                        .then(targetArg.executes(ctx -> reloadShaders(ctx.getSource())))
                        .executes(ctx -> reloadShaders(ctx.getSource())))

                .then(Commands.m_82127_("status")
                        .then(targetArg.executes(ctx -> showStatus(ctx.getSource())))
                        .executes(ctx -> showStatus(ctx.getSource()))));
    }

    /**
     * Queues the task on the Minecraft main thread and returns at once. Any exception that escapes
     * the task is sent to the source as a red error, formatted as failMsg followed by the
     * exception message.
     */
    private static void runOnClient(Runnable task, CommandSourceStack source, String failMsg) {
        Minecraft.m_91087_().execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                source.m_81352_(Component.m_237113_("§c" + failMsg + ": " + e.getMessage()));
            }
        });
    }

    /**
     * Marks the active pack by exact string equality with the configured name, which falls back to
     * "(internal)" when none is set. For example, with packs [A, B] and B configured, the header
     * reads "(2)" and only B gets the arrow and "(current)".
     */
    private static int listPacks(CommandSourceStack source) {
        try {
            List<String> packs = Iris.getShaderpacksDirectoryManager().enumerate();
            String current = Iris.getIrisConfig().getShaderPackName().orElse("(internal)");
            source.m_288197_(() -> Component.m_237113_("§6=== Shaderpacks (" + packs.size() + ") ==="), false);
            for (String pack : packs) {
                if (pack.equals(current)) {
                    source.m_288197_(() -> Component.m_237113_(" §a▶ " + pack + " §7(current)"), false);
                } else {
                    source.m_288197_(() -> Component.m_237113_(" §7" + pack), false);
                }
            }
        } catch (IOException e) {
            source.m_81352_(Component.m_237113_("§cFailed to list shaderpacks: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Rejects any name not returned by the directory enumeration (case-sensitive) and returns 0.
     * Otherwise it stores the name, turns shaders on and saves, then reloads asynchronously, so
     * the returned 1 comes before the outcome of the reload is known.
     */
    private static int setPack(CommandSourceStack source, String name) {
        try {
            List<String> packs = Iris.getShaderpacksDirectoryManager().enumerate();
            boolean found = packs.stream().anyMatch(p -> p.equals(name));
            if (!found) {
                source.m_81352_(Component.m_237113_("§cShaderpack \"" + name + "\" not found."));
                return 0;
            }
            // The config is changed and saved before the reload is queued, so Iris reads the new
            // pack and enabled flag when it reloads.
            Iris.getIrisConfig().setShaderPackName(name);
            Iris.getIrisConfig().setShadersEnabled(true);
            Iris.getIrisConfig().save();
            runOnClient(() -> {
                try {
                    Iris.reload();
                    source.m_288197_(() -> Component.m_237113_("§aSwitched to shaderpack: §e" + name), true);
                } catch (Exception ex) {
                    source.m_81352_(Component.m_237113_("§cFailed to apply shaderpack: " + ex.getMessage()));
                }
            }, source, "Failed to apply shaderpack");
        } catch (IOException e) {
            source.m_81352_(Component.m_237113_("§cFailed to switch shaderpack: " + e.getMessage()));
        }
        return 1;
    }

    private static int disableShaders(CommandSourceStack source) {
        try {
            // Only the enabled flag is cleared; the stored pack name stays, so status still
            // reports it afterwards.
            Iris.getIrisConfig().setShadersEnabled(false);
            Iris.getIrisConfig().save();
            runOnClient(() -> {
                try {
                    Iris.reload();
                    source.m_288197_(() -> Component.m_237113_("§eShaders disabled"), true);
                } catch (Exception ex) {
                    source.m_81352_(Component.m_237113_("§cFailed to disable shaders: " + ex.getMessage()));
                }
            }, source, "Failed to disable shaders");
        } catch (IOException e) {
            source.m_81352_(Component.m_237113_("§cFailed to disable shaders: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Changes no configuration; it only reloads Iris on the main thread, and the returned 1 does
     * not reflect whether that reload worked.
     */
    private static int reloadShaders(CommandSourceStack source) {
        runOnClient(() -> {
            try {
                Iris.reload();
                source.m_288197_(() -> Component.m_237113_("§aShaders reloaded"), true);
            } catch (Exception ex) {
                source.m_81352_(Component.m_237113_("§cFailed to reload shaders: " + ex.getMessage()));
            }
        }, source, "Failed to reload shaders");
        return 1;
    }

    private static int showStatus(CommandSourceStack source) {
        // Reads the config synchronously on the calling thread. The configured enabled flag and
        // the pack-in-use check are reported as separate lines, so they can show different
        // answers.
        boolean enabled = Iris.getIrisConfig().areShadersEnabled();
        String packName = Iris.getIrisConfig().getShaderPackName().orElse("(internal)");
        boolean inUse = Iris.isPackInUseQuick();
        source.m_288197_(() -> Component.m_237113_("§6=== Shader Status ==="), false);
        source.m_288197_(() -> Component.m_237113_(" §7Enabled: " + (enabled ? "§aYes" : "§cNo")), false);
        source.m_288197_(() -> Component.m_237113_(" §7Pack: §e" + packName), false);
        source.m_288197_(() -> Component.m_237113_(" §7Active: " + (inUse ? "§aYes" : "§cNo")), false);
        return 1;
    }
}
