// Stand-in for Oculus (Iris for Forge; not served here): shader packs and config on real files; no renderer.
package net.irisshaders.iris;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.irisshaders.iris.config.IrisConfig;
import net.irisshaders.iris.shaderpack.discovery.ShaderpackDirectoryManager;
import net.minecraft.client.Minecraft;

public class Iris {
    private static IrisConfig irisConfig;
    private static boolean packInUse;

    private static Path gameDirectory() {
        return Minecraft.m_91087_().f_91069_.toPath();
    }

    public static ShaderpackDirectoryManager getShaderpacksDirectoryManager() {
        return new ShaderpackDirectoryManager(gameDirectory().resolve("shaderpacks"));
    }

    /** Loaded from config/oculus.properties on first use. */
    public static IrisConfig getIrisConfig() {
        if (irisConfig == null) {
            IrisConfig config = new IrisConfig(gameDirectory().resolve("config").resolve("oculus.properties"));
            try {
                config.initialize();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            irisConfig = config;
        }
        return irisConfig;
    }

    /** The configured pack becomes active when shaders are enabled and it is still in shaderpacks; else none is. */
    public static void reload() throws IOException {
        IrisConfig config = getIrisConfig();
        String pack = config.getShaderPackName().orElse(null);
        packInUse = config.areShadersEnabled() && pack != null
                && getShaderpacksDirectoryManager().enumerate().contains(pack);
    }

    public static boolean isPackInUseQuick() { return packInUse; }
}
