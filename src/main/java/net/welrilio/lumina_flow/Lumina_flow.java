/*
 * Mod entry point that registers the network channel at construction and, during client setup,
 * creates an mp4 directory inside the client's f_91069_ directory before starting the FFmpeg
 * library download check.
 */
package net.welrilio.lumina_flow;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.welrilio.lumina_flow.cg.ffmpeg.FFmpegLibrary;
import net.welrilio.lumina_flow.network.CGNetwork;

@Mod(Lumina_flow.MODID)
public class Lumina_flow {
    public static final String MODID = "lumina_flow";

    public Lumina_flow() {
        CGNetwork.register();
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onClientSetup);
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs this on the main thread after the parallel setup phase, so the
        // directory exists before the download check or any later playback looks for it.
        event.enqueueWork(() -> {
            File mp4Dir = new File(Minecraft.m_91087_().f_91069_, "mp4");
            if (!mp4Dir.exists()) {
                mp4Dir.mkdirs();
            }
            FFmpegLibrary.downloadIfNeeded();
        });
    }
}
