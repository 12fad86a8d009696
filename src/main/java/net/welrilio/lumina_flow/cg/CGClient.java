/*
 * Holds the one shared CGEngine and starts or stops fullscreen video playback with it. loadAndPlay
 * resolves the name inside the mp4 directory and refuses paths that lead outside it. It then
 * initialises the engine lazily and loads the file on the calling thread. Only after that does it
 * switch the screen to CGScreen and start playback on the main thread. stop halts the engine at
 * once and clears the screen only if a CGScreen is showing.
 */
package net.welrilio.lumina_flow.cg;

import java.io.File;
import java.io.IOException;

import net.minecraft.client.Minecraft;

public class CGClient {
    private static final CGEngine ENGINE = new CGEngine();
    private static boolean initialized;

    public static CGEngine engine() {
        return ENGINE;
    }

    public static void init() {
        if (!initialized) {
            ENGINE.init();
            initialized = true;
        }
    }

    public static boolean loadAndPlay(String fileName) {
        File mp4Dir = new File(Minecraft.m_91087_().f_91069_, "mp4");
        File videoFile = new File(mp4Dir, fileName);
        if (!isInside(mp4Dir, videoFile)) return false;
        if (!videoFile.exists()) return false;

        init();
        if (!ENGINE.isReady()) return false;

        if (!ENGINE.load(videoFile.getAbsolutePath())) return false;

        Minecraft.m_91087_().execute(() -> {
            Minecraft.m_91087_().m_91152_(new CGScreen(ENGINE));
            ENGINE.play();
        });
        return true;
    }

    /**
     * Compares canonical paths with a trailing separator, so "../x.mp4" or a sibling folder such
     * as "mp4x" is rejected, and so is the directory itself.
     */
    private static boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public static void stop() {
        ENGINE.stop();
        Minecraft.m_91087_().execute(() -> {
            if (Minecraft.m_91087_().f_91080_ instanceof CGScreen) {
                Minecraft.m_91087_().m_91152_(null);
            }
        });
    }
}
