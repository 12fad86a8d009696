/*
 * Decodes a video with FFmpegDecoder on a daemon thread, publishing each frame as an int[] pixel
 * array for the screen and writing the decoded PCM audio to a Java Sound line. The expected call
 * order is init, which only enables the engine on Windows when FFmpeg is available, then load,
 * then play, then optional pause/resume, then stop or close. The playing and paused flags and the
 * latest frame are atomics, and the width and height are volatile, because the decode thread
 * writes them while other threads read them.
 */
package net.welrilio.lumina_flow.cg;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.welrilio.lumina_flow.cg.ffmpeg.FFmpegDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CG 视频引擎。
 *
 * 帧缓冲模式：解码至内存 int[] 缓冲区，由 CGScreen 读取显示。
 * 音频：解码至 PCM 缓冲区后通过 SourceDataLine 输出。
 */
public class CGEngine implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger("CG");

    private final AtomicBoolean playing = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private Thread decodeThread;

    /** Latest decoded frame: decoder thread writes it here; render thread reads it. */
    private final AtomicReference<int[]> latestPixelsRef = new AtomicReference<>();
    /**
     * load sets these from the decoder before any frame arrives, and each decoded frame then
     * refreshes them.
     */
    private volatile int latestWidth, latestHeight;
    private volatile boolean engineReady;

    private FFmpegDecoder decoder;
    private SourceDataLine audioLine;

    public boolean isReady() { return engineReady; }
    public boolean isPlaying() { return playing.get(); }
    public boolean isPaused() { return paused.get(); }

    // ---- Frame buffer access (for CGScreen to read) ----

    public int[] getPixels() { return latestPixelsRef.get(); }
    public int getFrameWidth() { return latestWidth; }
    public int getFrameHeight() { return latestHeight; }

    // ---- Lifecycle ----

    public void init() {
        if (engineReady) return;
        // On other systems engineReady stays false, so every later load returns false; the check
        // can be repeated because nothing is cached on failure.
        if (!System.getProperty("os.name", "").toLowerCase().contains("windows")) return;

        engineReady = FFmpegDecoder.isAvailable();
        if (engineReady) LOG.info("FFmpeg decoder ready");
    }

    public boolean load(String filePath) {
        if (!engineReady) return false;
        File f = new File(filePath);
        if (!f.exists()) return false;
        try {
            // A previous decoder is stopped and closed before the new one is created.
            if (decoder != null) { stop(); decoder.close(); decoder = null; }
            decoder = new FFmpegDecoder();
            boolean ok = decoder.open(f.getAbsolutePath());
            if (ok) {
                latestWidth = decoder.getWidth();
                latestHeight = decoder.getHeight();
                LOG.info("Loaded: {} ({}x{})", f.getName(), latestWidth, latestHeight);
            }
            return ok;
        } catch (Exception e) { return false; }
    }

    public void play() {
        // A second play while playing, or a play before a decoder exists, does nothing, so only
        // one decode thread is started per playback.
        if (decoder == null || playing.get()) return;
        playing.set(true);
        paused.set(false);
        // Clears the last frame so the screen shows nothing stale until the new thread publishes
        // its first frame.
        latestPixelsRef.set(null);

        openAudio();

        decodeThread = new Thread(this::decodeLoop, "CG-Decode");
        // A daemon thread, so playback never keeps the JVM alive.
        decodeThread.setDaemon(true);
        decodeThread.start();
    }

    private void openAudio() {
        closeAudio();
        if (!decoder.hasAudio()) return;
        try {
            // Signed 16-bit little-endian PCM at the decoder's sample rate and channel count.
            AudioFormat fmt = new AudioFormat(
                decoder.getSampleRate(), 16, decoder.getChannels(), true, false);
            audioLine = AudioSystem.getSourceDataLine(fmt);
            // The buffer is rate × channels × 2 bytes × 2, which is two seconds of audio; for
            // example 48000 × 2 × 2 × 2 = 384,000 bytes.
            audioLine.open(fmt, decoder.getSampleRate() * decoder.getChannels() * 2 * 2);
            LOG.info("Audio line {}Hz {}ch", decoder.getSampleRate(), decoder.getChannels());
        } catch (Exception e) { LOG.warn("Audio: {}", e.getMessage()); audioLine = null; }
    }

    private void closeAudio() {
        if (audioLine != null) {
            // Each step has its own try, so a failure in flush or stop still lets close run and
            // the field be cleared.
            try { audioLine.flush(); } catch (Exception ignored) {}
            try { audioLine.stop(); } catch (Exception ignored) {}
            try { audioLine.close(); } catch (Exception ignored) {}
            audioLine = null;
        }
    }

    /**
     * Only the flag changes; the audio line is not stopped, and the decode loop polls the flag
     * every 10 ms.
     */
    public void pause() { paused.set(true); }
    public void resume() { paused.set(false); }

    public void stop() {
        // Clearing playing first makes the loop exit. The join waits at most one second before the
        // frame and audio are released.
        playing.set(false);
        paused.set(false);
        if (decodeThread != null) {
            try { decodeThread.join(1000); } catch (InterruptedException ignored) {}
            decodeThread = null;
        }
        latestPixelsRef.set(null);
        closeAudio();
    }

    private void decodeLoop() {
        LOG.info("Decode thread started");
        int frameCount = 0;
        boolean audioStarted = false;
        while (playing.get() && !Thread.interrupted()) {
            if (paused.get()) {
                try { Thread.sleep(10); } catch (InterruptedException e) { break; }
                continue;
            }

            try {
                int[] pixels = decoder.decodeFrame();
                // A null frame ends the loop as end of stream.
                if (pixels == null) break;

                frameCount++;
                latestPixelsRef.set(pixels);
                latestWidth = decoder.getWidth();
                latestHeight = decoder.getHeight();

                // Feed audio
                if (audioLine != null) {
                    // Audio decoded along with this frame is collected and written in one call.
                    // SourceDataLine.write blocks while the line's buffer is full, which also
                    // paces video decoding to audio playback.
                    byte[][] chunks = decoder.flushAudioBufs();
                    if (chunks.length > 0) {
                        byte[] merged = mergeChunks(chunks);   // 合并分块
                        audioLine.write(merged, 0, merged.length);
                        if (!audioStarted) {
                            // The line is started only after its first data is written, so it does
                            // not begin playing from an empty buffer.
                            audioLine.start();
                            audioStarted = true;
                        }
                    }
                }

                if (frameCount == 1) LOG.info("First frame");

                // ~30fps throttle: smaller sleep if audio buffer is nearly drained
                long sleepMs = 33;
                if (audioStarted && audioLine != null) {
                    int available = audioLine.available();
                    // available() counts free bytes, so more than 90% free means the line is
                    // nearly empty. With a 384,000-byte buffer, over 345,600 free bytes cuts the
                    // sleep from 33 ms to 2 ms.
                    if (available > audioLine.getBufferSize() * 9 / 10) {
                        sleepMs = 2; // almost empty — process fast to refill quickly
                    }
                }
                Thread.sleep(sleepMs);

            } catch (InterruptedException e) { break; }
            catch (Exception e) { LOG.error("Err frame {}", frameCount, e); break; }
        }
        // A true result means the loop ended on its own (end of stream or error) and it closes the
        // decoder itself. A false result means stop() or load() already cleared the flag and
        // handles cleanup.
        boolean ended = playing.getAndSet(false);   // false: stop() ended it
        latestPixelsRef.set(null);
        if (ended) decoder.close();
        // If audio never started there is nothing to play out, so the line is just closed. After a
        // natural end, drain lets the queued audio finish before the line is closed.
        if (!audioStarted && audioLine != null) {
            try { audioLine.close(); } catch (Exception ignored) {}
            audioLine = null;
        } else if (audioLine != null && ended) {
            try { audioLine.drain(); } catch (Exception ignored) {}
            closeAudio();
        }
        LOG.info("End, frames={}", frameCount);
    }

    /**
     * Concatenates the chunks in order; for example, chunks of 4096 and 1024 bytes give 5120
     * bytes, with the second chunk starting at offset 4096.
     */
    private byte[] mergeChunks(byte[][] chunks) {
        int total = totalBytes(chunks);
        byte[] merged = new byte[total];
        int off = 0;
        for (byte[] c : chunks) {
            System.arraycopy(c, 0, merged, off, c.length);
            off += c.length;
        }
        return merged;
    }

    private int totalBytes(byte[][] chunks) {
        int t = 0;
        for (byte[] c : chunks) t += c.length;
        return t;
    }

    /**
     * closeAudio after stop does nothing more when stop has already cleared the line, because it
     * checks for null.
     */
    @Override public void close() {
        stop();
        closeAudio();
        if (decoder != null) { decoder.close(); decoder = null; }
    }
}
