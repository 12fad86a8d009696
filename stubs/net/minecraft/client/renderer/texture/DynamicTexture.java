// Stand-in for Minecraft's DynamicTexture (the game is not served here): holds its image; upload draws nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public void m_117985_() {}

    public NativeImage m_117991_() { return pixels; }
}
