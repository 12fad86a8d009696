// Stand-in for Minecraft's ResourceLocation (the game is not served here): a namespaced name.
package net.minecraft.resources;

/**
 * No character check here; the game rejects invalid namespaces and paths.
 */
public record ResourceLocation(String namespace, String path) {
    @Override
    public String toString() { return namespace + ":" + path; }
}
