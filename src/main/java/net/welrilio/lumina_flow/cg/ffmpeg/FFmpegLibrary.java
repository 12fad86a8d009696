/*
 * Fetches FFmpeg shared libraries into a cache folder under the JVM temp directory and binds them
 * through JNA for video decoding and scaling. downloadIfNeeded either finds a complete four-DLL
 * set already cached or starts a background thread that downloads a zip, extracts every .dll flat
 * into the cache, and prepends the folder to jna.library.path. Both paths end by releasing
 * downloadLatch, and downloadSuccess records the outcome. tryLoad waits on that latch, then binds
 * the four interfaces from the newer set or falls back to the older one, filling the public static
 * fields callers use afterwards. downloadIfNeeded must run before tryLoad, because only it
 * releases the latch.
 */
package net.welrilio.lumina_flow.cg.ffmpeg;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FFmpeg native library loader — auto-downloads FFmpeg shared libraries.
 * <p>
 * On first use, downloads FFmpeg DLLs from GitHub releases (~85MB, one-time).
 * Call {@link #downloadIfNeeded()} to start the download in the background.
 * Call {@link #tryLoad()} to block until ready and bind JNA interfaces.
 */
public class FFmpegLibrary {

    private static final Logger LOG = LoggerFactory.getLogger("CG/FFmpegNative");

    /**
     * Default archive source; the lumina_flow.ffmpeg.url system property, read when the download
     * starts, overrides it.
     */
    private static final String DOWNLOAD_URL =
            "https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/ffmpeg-master-latest-win64-gpl-shared.zip";

    /** DLL file names: the v62 set first, then the v61 set, four per set. */
    private static final String[] NEEDED = {"avformat-62.dll", "avcodec-62.dll", "avutil-60.dll", "swscale-9.dll",
                                           "avformat-61.dll", "avcodec-61.dll", "avutil-59.dll", "swscale-8.dll"};

    /** Download completes asynchronously. */
    private static final CountDownLatch downloadLatch = new CountDownLatch(1);
    /**
     * Set only after the DLLs are on disk and the search path is updated; tryLoad reads it once
     * the latch opens, so a failed download leaves it false.
     */
    private static final AtomicBoolean downloadSuccess = new AtomicBoolean(false);
    /**
     * Makes repeated calls return at once instead of starting a second cache check or download
     * thread.
     */
    private static volatile boolean downloadStarted = false;

    /**
     * Filled by tryLoad; callers should check tryLoad's result or loaded before calling through
     * these.
     */
    public static Avformat avformat;
    public static Avcodec avcodec;
    public static Avutil avutil;
    public static Swscale swscale;
    public static boolean loaded = false;

    // ── JNA Interfaces ──

    public interface Avformat extends Library {
        /**
         * JNA matches these methods to exported C functions by name, so each name must match the
         * FFmpeg symbol exactly; PointerByReference stands for a pointer-to-pointer argument that
         * the function writes back, such as the opened context here.
         */
        int avformat_open_input(PointerByReference ps, Pointer url, Pointer fmt, Pointer options);
        int avformat_find_stream_info(Pointer ctx, Pointer options);
        int av_find_best_stream(Pointer ctx, int type, int wantedStreamNb, int relatedStream, PointerByReference decoderRet, int flags);
        int av_read_frame(Pointer ctx, Pointer pkt);
        void avformat_close_input(PointerByReference ctx);
    }

    public interface Avcodec extends Library {
        Pointer avcodec_find_decoder(int id);
        Pointer avcodec_alloc_context3(Pointer codec);
        int avcodec_open2(Pointer ctx, Pointer codec, Pointer options);
        int avcodec_send_packet(Pointer ctx, Pointer pkt);
        int avcodec_receive_frame(Pointer ctx, Pointer frame);
        Pointer av_packet_alloc();
        /**
         * The free functions take a PointerByReference because FFmpeg clears the caller's pointer
         * after freeing it.
         */
        void av_packet_free(PointerByReference pkt);
        void av_packet_unref(Pointer pkt);
        void avcodec_free_context(PointerByReference ctx);
        int avcodec_parameters_to_context(Pointer ctx, Pointer par);
        int av_packet_from_data(Pointer pkt, Pointer data, int size);
    }

    public interface Avutil extends Library {
        Pointer av_frame_alloc();
        void av_frame_free(PointerByReference frame);
        Pointer av_malloc(long size);
        void av_free(Pointer ptr);
    }

    public interface Swscale extends Library {
        Pointer sws_getContext(int srcW, int srcH, int srcFormat, int dstW, int dstH, int dstFormat, int flags, Pointer srcFilter, Pointer dstFilter, Pointer param);
        int sws_scale(Pointer ctx, Pointer[] srcSlice, int[] srcStride, int srcSliceY, int srcSliceH, Pointer[] dst, int[] dstStride);
        void sws_freeContext(Pointer ctx);
    }

    // ── Helpers ──

    public static Pointer utf8(String s) {
        // Copies the string as UTF-8 into native memory with one trailing zero byte, giving the C
        // string FFmpeg expects; for "a.mp4" five bytes are written and a sixth is set to 0. JNA
        // frees the Memory once it becomes unreachable, so callers must keep the reference while
        // native code reads it.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        Memory m = new Memory(b.length + 1);
        m.write(0, b, 0, b.length);
        m.setByte(b.length, (byte) 0);
        return m;
    }

    // ── Download ──

    /**
     * Start background download of FFmpeg DLLs (if not already present).
     * Safe to call multiple times — only downloads once.
     * After calling, use {@link #tryLoad()} to bind the JNA interfaces.
     */
    public static void downloadIfNeeded() {
        if (downloadStarted) return;
        downloadStarted = true;

        File dir = new File(System.getProperty("java.io.tmpdir"), "lumina_flow_natives");
        dir.mkdirs();

        // Check if any set's core DLLs already exist
        boolean cached = false;
        // Steps through NEEDED four at a time: set 0 checks entries 0 to 3 (the 62 set), set 4
        // checks entries 4 to 7; one missing file rejects its set, and the first complete set ends
        // the loop.
        for (int set = 0; set < NEEDED.length && !cached; set += 4) {
            boolean complete = true;
            for (int j = set; j < set + 4 && j < NEEDED.length; j++) {
                if (!new File(dir, NEEDED[j]).exists()) { complete = false; break; }
            }
            cached = complete;
        }
        if (cached) {
            LOG.info("FFmpeg natives already cached at {}", dir);
            // Prepending keeps any earlier jna.library.path entries while letting Native.load find
            // these DLLs first.
            System.setProperty("jna.library.path", dir.getAbsolutePath() + File.pathSeparator
                    + System.getProperty("jna.library.path", ""));
            downloadSuccess.set(true);
            // Releasing the latch here lets tryLoad continue at once without any download thread.
            downloadLatch.countDown();
            return;
        }

        // Start background download thread
        new Thread(() -> {
            try {
                // The archive is written whole to disk before extraction, replacing any zip left
                // by an earlier run.
                File zip = new File(dir, "ffmpeg.zip");
                LOG.info("Downloading FFmpeg DLLs (~85MB, one-time)...");
                try (InputStream is = new URL(System.getProperty("lumina_flow.ffmpeg.url", DOWNLOAD_URL)).openStream()) {
                    Files.copy(is, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

                LOG.info("Extracting FFmpeg DLLs...");
                try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
                    ZipEntry e;
                    while ((e = zis.getNextEntry()) != null) {
                        // Entry paths are normalised to forward slashes and cut to the bare file
                        // name, so bin/avcodec-62.dll lands directly in the cache folder; every
                        // .dll is kept, not only those listed in NEEDED.
                        String n = e.getName().replace('\\', '/');
                        String file = n.substring(n.lastIndexOf('/') + 1);
                        if (!e.isDirectory() && file.endsWith(".dll")) {
                            File out = new File(dir, file);
                            Files.copy(zis, out.toPath(), StandardCopyOption.REPLACE_EXISTING);   // replaces a file cut short by an earlier run
                        }
                    }
                }
                // The zip is removed once extraction ends; the result of the delete is not
                // checked.
                zip.delete();

                System.setProperty("jna.library.path", dir.getAbsolutePath() + File.pathSeparator
                        + System.getProperty("jna.library.path", ""));
                downloadSuccess.set(true);
                LOG.info("FFmpeg DLLs ready at {}", dir);
            } catch (Exception e) {
                // On any failure downloadSuccess stays false, so tryLoad returns false.
                LOG.error("Failed to download FFmpeg DLLs", e);
            }
            // Counted down after both success and failure, so tryLoad never waits past the end of
            // this thread.
            downloadLatch.countDown();
        }, "FFmpeg-Download").start();
    }

    // ── Load ──

    /**
     * Wait for download to complete, then bind JNA interfaces.
     * Returns true if FFmpeg is ready to use.
     */
    public static boolean tryLoad() {
        // Once a set has bound, later calls skip the wait and report whether avformat is bound.
        if (loaded) return avformat != null;
        // Blocks until the cache check or download thread finishes; an interrupt restores the
        // thread's flag and reports failure.
        try { downloadLatch.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        if (!downloadSuccess.get()) return false;

        // Try v62, then v61 fallback
        String[][] sets = {
            {"avformat-62", "avcodec-62", "avutil-60", "swscale-9"},
            {"avformat-61", "avcodec-61", "avutil-59", "swscale-8"},
        };
        // Each set is bound in full; if any of its four libraries fails to link, the next set is
        // tried and every field is reassigned, and only a complete binding sets loaded.
        for (String[] set : sets) {
            try {
                avformat = Native.load(set[0], Avformat.class);
                avcodec  = Native.load(set[1], Avcodec.class);
                avutil   = Native.load(set[2], Avutil.class);
                swscale  = Native.load(set[3], Swscale.class);
                loaded = true;
                return true;
            } catch (UnsatisfiedLinkError ignored) {}
        }
        // Reached when neither set links; loaded stays false, so a later call retries binding
        // without waiting again.
        return false;
    }
}
