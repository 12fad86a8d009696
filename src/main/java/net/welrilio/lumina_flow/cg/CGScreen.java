/*
 * Full-screen video playback screen that takes frame pixels from a CGEngine and draws them through
 * a dynamic texture bound to TEX. The constructor fills a 640x480 magenta placeholder, so the
 * texture path shows something before the first frame. Each draw call copies the latest pixel
 * array into the texture, rebuilding the texture when the engine's frame size changes. It then
 * draws the texture scaled to cover the whole screen. Key code 256, the close override and the end
 * of playback all go through cleanup, which touches TEX only once.
 */
package net.welrilio.lumina_flow.cg;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CG 播放界面。
 * 先显示一个品红占位画面，等待 CGEngine 的解码线程提供帧像素，
 * 定期上传像素到内部 DynamicTexture 并渲染到屏幕。
 */
public class CGScreen extends Screen {

    private static final Logger LOG = LoggerFactory.getLogger("CG");
    private static final ResourceLocation TEX = new ResourceLocation("lumina_flow", "cg_video");

    private final CGEngine engine;
    private DynamicTexture dynTex;
    /**
     * Current texture size. It starts at the placeholder size and then follows the engine's frame
     * size, so the copy loop and the blit agree on dimensions.
     */
    private int imgW = 640, imgH = 480;

    public CGScreen(CGEngine engine) {
        super(Component.m_237113_("CG"));
        this.engine = engine;
        allocateTexture();
    }

    private void allocateTexture() {
        NativeImage img = new NativeImage(imgW, imgH, true);
        for (int y = 0; y < imgH; y++)
            for (int x = 0; x < imgW; x++)
                img.m_84988_(x, y, 0xFFFF00FF); // 品红占位，确认渲染链路
        dynTex = new DynamicTexture(img);
        dynTex.m_117985_();
        Minecraft.m_91087_().m_91097_().m_118495_(TEX, dynTex);
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int[] pixels = engine.getPixels();
        // Precondition: pixels holds at least w*h entries in row-major order, indexed as y*w+x.
        // While the engine still plays but has no new pixels, the last upload is drawn again.
        if (pixels != null) {
            int w = engine.getFrameWidth(), h = engine.getFrameHeight();
            if (w != imgW || h != imgH) {
                // On a size change, the old texture goes through the same texture-manager call
                // cleanup uses, and then a new texture of the new size is registered under TEX.
                Minecraft.m_91087_().m_91097_().m_118513_(TEX);
                imgW = w; imgH = h;
                NativeImage img = new NativeImage(imgW, imgH, true);
                dynTex = new DynamicTexture(img);
                Minecraft.m_91087_().m_91097_().m_118495_(TEX, dynTex);
            }
            NativeImage img = dynTex.m_117991_();
            for (int y = 0; y < imgH; y++)
                for (int x = 0; x < imgW; x++)
                    img.m_84988_(x, y, pixels[y * imgW + x]);
            dynTex.m_117985_();
        } else if (!engine.isPlaying()) {
            // 播放已结束且没有像素，退出
            cleanup();
            if (f_96541_ != null) f_96541_.m_91152_(null);
            return;
        }

        // cover-fit 全屏填充：缩放至覆盖整个屏幕，超出部分居中裁切
        int screenW = f_96543_, screenH = f_96544_;
        // Example: a 1920x1080 screen with 640x480 video gives scale max(3.0, 2.25)=3, a draw size
        // of 1920x1440 and oy=-180, so 180 rows are cropped at the top and at the bottom.
        float scale = Math.max((float) screenW / imgW, (float) screenH / imgH);
        int drawW = (int) (imgW * scale), drawH = (int) (imgH * scale);
        int ox = (screenW - drawW) / 2, oy = (screenH - drawH) / 2;

        // 将视频纹理渲染到屏幕中央
        g.m_280168_().m_85836_();
        // The z translation of 200 is bracketed by the pose calls above and below, so it only
        // affects this blit.
        g.m_280168_().m_252880_(0, 0, 200.0f);
        // blit 中 uWidth,vHeight 是源纹理区域大小；uOffset,vOffset 是源偏移
        g.m_280411_(TEX, ox, oy, drawW, drawH, 0, 0, imgW, imgH, imgW, imgH);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Key code 256 stops the engine, releases the texture and leaves the screen, and returns
        // true to consume the key. Any other key goes to the superclass.
        if (key == 256) { engine.stop(); cleanup(); if (f_96541_ != null) f_96541_.m_91152_(null); return true; }
        return super.m_7933_(key, scan, mods);
    }

    /**
     * Stops the engine as well, so the engine is halted however this override is reached.
     */
    @Override
    public void m_7379_() { engine.stop(); cleanup(); super.m_7379_(); }

    private void cleanup() {
        // The null check lets the draw path, the key handler and the close override each call
        // cleanup, while only the first call acts on TEX.
        if (dynTex != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(TEX);
            dynTex = null;
        }
    }
}
