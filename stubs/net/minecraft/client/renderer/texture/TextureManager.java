// Stand-in for Minecraft's TextureManager (the game is not served here): keeps the registered textures by name.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void m_118495_(ResourceLocation name, AbstractTexture texture) {
        textures.put(name, texture);
    }

    /**
     * The game's release also closes the removed texture; this stub only forgets it.
     */
    public void m_118513_(ResourceLocation name) {
        textures.remove(name);
    }
}
