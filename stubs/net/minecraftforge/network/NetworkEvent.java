// Stand-in for Forge's NetworkEvent (Forge is not served here): the context a packet is handled in.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        /** Runs the work on the receiving side's main thread: here, at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /**
         * Ignored here; Forge records the flag.
         */
        public void setPacketHandled(boolean handled) {}
    }
}
