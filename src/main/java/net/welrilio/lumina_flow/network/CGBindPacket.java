/*
 * Carries a play or stop command with a file name to the client, which starts or stops CG playback
 * and reports the outcome in chat.
 */
package net.welrilio.lumina_flow.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.welrilio.lumina_flow.cg.CGClient;

public class CGBindPacket {
    private final String action; // "play" or "stop"
    private final String fileName;

    public CGBindPacket(String action, String fileName) {
        this.action = action;
        this.fileName = fileName;
    }

    /**
     * Writes action then fileName; decode reads them back in the same order, so the two must stay
     * in step.
     */
    public static void encode(CGBindPacket packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.action);
        buf.m_130070_(packet.fileName);
    }

    public static CGBindPacket decode(FriendlyByteBuf buf) {
        return new CGBindPacket(buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(CGBindPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main game thread and runs only on the client dist, so a
        // dedicated server leaves the packet body unused.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.handle(packet)));
        ctx.get().setPacketHandled(true);
    }

    private static class ClientHandler {
        static void handle(CGBindPacket packet) {
            // An action other than "stop" or "play" is ignored.
            if ("stop".equals(packet.action)) {
                CGClient.stop();
                return;
            }
            if ("play".equals(packet.action)) {
                if (CGClient.loadAndPlay(packet.fileName)) {
                    // The player sees a green message on success or a red one on failure, using
                    // the § colour codes.
                    Minecraft.m_91087_().f_91074_.m_5661_(
                            Component.m_237113_("§aPlaying: " + packet.fileName), false);
                } else {
                    Minecraft.m_91087_().f_91074_.m_5661_(
                            Component.m_237113_("§cFailed to play: " + packet.fileName), false);
                }
            }
        }
    }
}
