/*
 * Declares the mod's cg network channel and registers the CG bind packet on it.
 */
package net.welrilio.lumina_flow.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class CGNetwork {
    private static final String PROTOCOL = "1";
    /**
     * Client and server accept only an exactly matching protocol string, here "1".
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("lumina_flow", "cg"))
            .networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(PROTOCOL::equals)
            .serverAcceptedVersions(PROTOCOL::equals)
            .simpleChannel();

    public static void register() {
        // Message id 0 is bound to CGBindPacket; register must run before any packet is sent.
        CHANNEL.registerMessage(0, CGBindPacket.class, CGBindPacket::encode, CGBindPacket::decode, CGBindPacket::handle);
    }
}
