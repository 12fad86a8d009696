// Stand-in for Minecraft's NativeImage (the game is not served here): keeps its pixels in memory.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void m_84988_(int x, int y, int abgr) {
        // An out-of-range x wraps to the next row here; Minecraft's NativeImage throws.
        pixels[y * width + x] = abgr;
    }
}
