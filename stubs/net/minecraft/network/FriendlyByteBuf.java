// Stand-in for Minecraft's FriendlyByteBuf (the game is not served here): real bytes, strings behind a VarInt length.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Unlike Minecraft, string writes and reads check no maximum length, and the VarInt read loop has
 * no five-byte limit.
 */
public class FriendlyByteBuf {
    private byte[] bytes = new byte[32];
    private int writerIndex, readerIndex;

    public FriendlyByteBuf m_130070_(String value) {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        int n = utf8.length;
        for (; (n & ~0x7F) != 0; n >>>= 7) writeByte(n & 0x7F | 0x80);
        writeByte(n);
        for (byte b : utf8) writeByte(b);
        return this;
    }

    public String m_130277_() {
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        if (length > writerIndex - readerIndex) throw new IndexOutOfBoundsException("String longer than the buffer");
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        return value;
    }

    private void writeByte(int b) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writerIndex++] = (byte) b;
    }

    private byte readByte() {
        if (readerIndex == writerIndex) throw new IndexOutOfBoundsException("No bytes left to read");
        return bytes[readerIndex++];
    }
}
