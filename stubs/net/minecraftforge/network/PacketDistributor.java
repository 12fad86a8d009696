// Stand-in for Forge's PacketDistributor (Forge is not served here): whom a packet goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    /**
     * The supplied player is ignored; every target is this host's client.
     */
    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget();
    }

    /** The integrated server's one player is this host's client. */
    public static class PacketTarget {
    }
}
