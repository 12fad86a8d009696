// Stand-in for Minecraft's EntitySelector (the game is not served here): finds the players a selector names.
package net.minecraft.commands.arguments.selector;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String selector;

    public EntitySelector(String selector) {
        this.selector = selector;
    }

    /** @a: every player; @s and @p: the source's own player; else the player of that name. */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = source.m_81377_().players;
        return switch (selector) {
            case "@a" -> List.copyOf(players);
            // The game's @p is the player nearest the source's position, not the source itself.
            case "@s", "@p" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            default -> players.stream().filter(p -> p.getScoreboardName().equals(selector)).toList();
        };
    }
}
