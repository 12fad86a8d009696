// Stand-in for Minecraft's AbstractTexture (the game is not served here): plain.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
