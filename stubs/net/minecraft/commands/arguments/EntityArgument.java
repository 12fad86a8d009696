// Stand-in for Minecraft's EntityArgument (the game is not served here): player selectors and names.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    /** One player. */
    public static EntityArgument m_91466_() { return new EntityArgument(true); }

    /** Any number of players. */
    public static EntityArgument m_91470_() { return new EntityArgument(false); }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readWhile(c -> c != ' ');
        // Unlike the game, @e, @r, bracketed filters and UUIDs never parse here.
        if (!text.matches("@[asp]|\\w{3,16}")) throw new CommandSyntaxException("Invalid name or selector: " + text);
        if (single && text.equals("@a")) {
            throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        }
        return new EntitySelector(text);
    }
}
