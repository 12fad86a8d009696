// Stand-in for Forge's SimpleChannel (Forge is not served here): sends registered messages as bytes to this client.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<MSG>(BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
                                BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {}

    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    public <MSG> void registerMessage(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                     Function<FriendlyByteBuf, MSG> decoder,
                                     BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        // index is ignored here; Forge sends it as the packet's discriminator.
        messages.put(type, new Message<>(encoder, decoder, handler));
    }

    /** Encodes the message, decodes it from those bytes and hands it to the handler on the client. */
    @SuppressWarnings("unchecked")
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        Message<MSG> registered = (Message<MSG>) messages.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message " + message.getClass());
        FriendlyByteBuf buf = new FriendlyByteBuf();
        registered.encoder().accept(message, buf);
        NetworkEvent.Context context = new NetworkEvent.Context();
        // The handler runs at once on the sending thread; in the game it runs when the client
        // receives the packet.
        registered.handler().accept(registered.decoder().apply(buf), () -> context);
    }
}
