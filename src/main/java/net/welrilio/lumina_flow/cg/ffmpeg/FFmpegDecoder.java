/*
 * Demuxes a media file through FFmpeg bound with JNA, decoding its best video stream into packed
 * RGBA int arrays and buffering its best audio stream as 16-bit PCM chunks. open() must succeed
 * first. It closes any earlier state, opens the input, finds both streams, fills codec contexts
 * from parameter blocks found by probing fixed byte offsets, and allocates the shared packet and
 * frames. Each decodeFrame() call reads packets until one video frame is ready, decoding audio
 * packets met on the way, so flushAudioBufs() returns the audio demuxed alongside the frames
 * returned so far. Native fields are read at hard-coded offsets, and read failures are caught and
 * replaced by defaults.
 */
package net.welrilio.lumina_flow.cg.ffmpeg;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFmpegDecoder implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger("CG/FFmpeg");
    private static final int AVMEDIA_TYPE_VIDEO = 0;
    private static final int AVMEDIA_TYPE_AUDIO = 1;
    private static final int AV_CODEC_ID_H264 = 27;
    private static final int AV_PIX_FMT_YUV420P = 0;

    // Video fields
    private Pointer fmtCtx, codecCtx, packet, frame;
    /**
     * Width and height are only overwritten by positive values read in open, so a failed read
     * keeps the values from an earlier open or the 640x480 defaults.
     */
    private int streamIndex, width = 640, height = 480, codecId = AV_CODEC_ID_H264;
    /**
     * Holding the UTF-8 path buffer in a field keeps it reachable while the input is open; close
     * drops the reference.
     */
    private Pointer urlMem;

    // Audio fields
    private Pointer audioCodecCtx, audioFrame;
    private int audioStreamIndex = -1;
    /**
     * Defaults used when probing the audio context finds no plausible value. The channel count can
     * later be replaced by the first decoded audio frame's own count.
     */
    int sampleRate = 44100, channels = 2;
    /**
     * Fixed capacity of 256 chunks between flushes. Once all slots are filled, further decoded
     * audio is discarded until flushAudioBufs resets the count.
     */
    private byte[][] audioBufs = new byte[256][];
    private int audioBufCount;
    private boolean audioFmtLogged;

    public static boolean isAvailable() { return FFmpegLibrary.tryLoad(); }

    public boolean open(String filePath) {
        if (!FFmpegLibrary.tryLoad()) return false;
        // Releases any previously opened file first, so a reused decoder starts from nothing.
        close();
        codecId = AV_CODEC_ID_H264;
        try {
            LOG.info("Opening: {}", filePath);
            PointerByReference ppFmtCtx = new PointerByReference();
            urlMem = FFmpegLibrary.utf8(filePath);
            int ret = FFmpegLibrary.avformat.avformat_open_input(ppFmtCtx, urlMem, null, null);
            // The failure here happens before fmtCtx is stored, so there is no context to close.
            if (ret < 0) return false;
            fmtCtx = ppFmtCtx.getValue();
            ret = FFmpegLibrary.avformat.avformat_find_stream_info(fmtCtx, null);
            if (ret < 0) { close(); return false; }

            // --- Video stream ---
            PointerByReference ppCodec = new PointerByReference();
            // Picks the best video stream and its decoder; a negative index means none was found,
            // and open fails.
            streamIndex = FFmpegLibrary.avformat.av_find_best_stream(
                fmtCtx, AVMEDIA_TYPE_VIDEO, -1, -1, ppCodec, 0);
            if (streamIndex < 0) { close(); return false; }
            Pointer codec = ppCodec.getValue();

            Pointer codecpar = null;
            try {
                // The pointer at offset 48 of the format context is read as an array of 8-byte
                // stream pointers indexed by stream number. Each candidate offset in the stream is
                // probed for a block whose first int is the video media type and whose second int
                // is a positive codec id. The first match supplies both codecpar and codecId, and
                // any read failure leaves codecpar null.
                Pointer sp = fmtCtx.getPointer(48);
                if (sp != null) {
                    Pointer stream = sp.getPointer((long) streamIndex * 8);
                    if (stream != null) {
                        for (int off : new int[]{16, 136, 32, 24}) {
                            Pointer p = stream.getPointer(off);
                            if (p != null && Pointer.nativeValue(p) != 0) {
                                int ct = p.getInt(0), ci = p.getInt(4);
                                if (ct == AVMEDIA_TYPE_VIDEO && ci > 0) {
                                    codecpar = p; codecId = ci; break;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}

            codecCtx = FFmpegLibrary.avcodec.avcodec_alloc_context3(codec);
            if (codecCtx == null) { close(); return false; }
            // Without a matching block, the context keeps its allocation defaults and the codec is
            // opened on those alone.
            if (codecpar != null) FFmpegLibrary.avcodec.avcodec_parameters_to_context(codecCtx, codecpar);
            if (FFmpegLibrary.avcodec.avcodec_open2(codecCtx, codec, null) < 0) { close(); return false; }
            LOG.info("Codec ID={}", codecId);

            int w = 0, h = 0;
            // The size is read from the opened codec context at offsets 68 and 72. Unreadable or
            // non-positive values keep the previous width and height.
            try { w = codecCtx.getInt(68); h = codecCtx.getInt(72); } catch (Throwable ignored) {}
            if (w > 0 && h > 0) { width = w; height = h; }
            LOG.info("Resolution: {}x{}", width, height);

            // --- Audio stream ---
            PointerByReference ppAudioCodec = new PointerByReference();
            // Audio is optional: when no stream is found, the decoder stays video-only, and a
            // failed codec open sets audioStreamIndex back to -1 so hasAudio reports false.
            audioStreamIndex = FFmpegLibrary.avformat.av_find_best_stream(
                fmtCtx, AVMEDIA_TYPE_AUDIO, -1, -1, ppAudioCodec, 0);
            if (audioStreamIndex >= 0) {
                Pointer audioCodec = ppAudioCodec.getValue();
                audioCodecCtx = FFmpegLibrary.avcodec.avcodec_alloc_context3(audioCodec);
                if (audioCodecCtx != null) {
                    Pointer audioCodecpar = null;
                    try {
                        Pointer sp = fmtCtx.getPointer(48);
                        if (sp != null) {
                            Pointer stream = sp.getPointer((long) audioStreamIndex * 8);
                            if (stream != null) {
                                // Uses the same probe as for video, but accepts the first block
                                // whose first int is the audio media type, without checking the
                                // codec id.
                                for (int off : new int[]{16, 136, 32, 24}) {
                                    Pointer p = stream.getPointer(off);
                                    if (p != null && Pointer.nativeValue(p) != 0
                                            && p.getInt(0) == AVMEDIA_TYPE_AUDIO) {
                                        audioCodecpar = p; break;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {}

                    if (audioCodecpar != null)
                        FFmpegLibrary.avcodec.avcodec_parameters_to_context(audioCodecCtx, audioCodecpar);
                    if (FFmpegLibrary.avcodec.avcodec_open2(audioCodecCtx, audioCodec, null) >= 0) {
                        // The first value in a plausible range among the candidate offsets wins:
                        // 4000..96000 Hz for the rate and 1..8 for channels, falling back to 44100
                        // and 2.
                        sampleRate = findInt(audioCodecCtx,
                            new int[]{80, 76, 72, 84, 88, 92, 96, 112, 116, 120, 124, 128},
                            4000, 96000, 44100);
                        channels = findInt(audioCodecCtx,
                            new int[]{84, 80, 88, 92, 72, 96, 100, 104},
                            1, 8, 2);
                        LOG.info("Audio: {}Hz {}ch", sampleRate, channels);
                    } else {
                        audioStreamIndex = -1;
                    }
                }
            }

            // The packet and both frames are allocated last and reused by every decode call.
            packet = FFmpegLibrary.avcodec.av_packet_alloc();
            frame = FFmpegLibrary.avutil.av_frame_alloc();
            audioFrame = FFmpegLibrary.avutil.av_frame_alloc();
            LOG.info("Opened video={} audio={}", streamIndex, audioStreamIndex);
            return true;
        } catch (Throwable t) { LOG.error("Open failed: {}", t.getMessage(), t); close(); return false; }
    }

    /**
     * Returns the first int within [lo, hi] among the offsets, in order. For example, offsets {80,
     * 76}, where 80 holds 0 and 76 holds 48000, give 48000. If nothing qualifies or every read
     * throws, def is returned.
     */
    private static int findInt(Pointer ctx, int[] offsets, int lo, int hi, int def) {
        for (int off : offsets)
            try { int v = ctx.getInt(off); if (v >= lo && v <= hi) return v; } catch (Throwable ignored) {}
        return def;
    }

    /** 输出分辨率（从最新解码帧读，fallback 初始值）。 */
    public int getWidth() {
        // Prefers the size at offsets 104 and 108 of the last decoded frame, so it follows the
        // stream once frames arrive. With no frame or a zero value, the size from open is used.
        if (frame != null) try { int w = frame.getInt(104); if (w > 0) return w; } catch (Throwable ignored) {}
        return width;
    }
    public int getHeight() {
        if (frame != null) try { int h = frame.getInt(108); if (h > 0) return h; } catch (Throwable ignored) {}
        return height;
    }

    public boolean hasAudio() { return audioStreamIndex >= 0; }
    public int getSampleRate() { return sampleRate; }
    public int getChannels() { return channels; }

    /** 将 avc1 (H.264 长度前缀) 转换为 Annex B (起始码 0x00000001)。 */
    private void avc1ToAnnexB(Pointer pkt) {
        try {
            // The data pointer and size are read from the packet at offsets 24 and 32. An empty
            // packet, a size over 10,000,000 bytes or null data leaves the packet unchanged.
            Pointer dataPtr = pkt.getPointer(24);
            int size = pkt.getInt(32);
            if (size <= 0 || size > 10_000_000 || dataPtr == null) return;

            // Packets shorter than four bytes throw on the start-code check below, and the outer
            // catch leaves them as they are.
            byte[] d = dataPtr.getByteArray(0, size);
            // 已经是 Annex B (起始码)，直接返回
            if (d[0] == 0 && d[1] == 0 && d[2] == 0 && d[3] == 1) return;
            // 仅 H.264 需要转换
            if (codecId != AV_CODEC_ID_H264) return;

            // avc1 → Annex B：将 4 字节长度替换为起始码
            int off = 0, nalu = 0;
            // Each 4-byte big-endian length is overwritten in place with 00 00 00 01 and skipped
            // together with its payload. For example, 00 00 00 05 followed by five bytes moves off
            // from 0 to 9. A zero, negative or overrunning length stops the walk and leaves the
            // rest untouched.
            while (off + 4 <= size) {
                int nal = ((d[off] & 0xFF) << 24) | ((d[off+1] & 0xFF) << 16)
                        | ((d[off+2] & 0xFF) << 8) | (d[off+3] & 0xFF);
                if (nal <= 0 || off + 4 + nal > size) break;
                d[off] = 0; d[off+1] = 0; d[off+2] = 0; d[off+3] = 1;
                off += 4 + nal; nalu++;
            }
            // If no unit was converted, the original packet is kept.
            if (nalu <= 0) return;

            // 重新分配 packet data，写入转换后的数据
            Pointer newData = FFmpegLibrary.avutil.av_malloc(size + 64);   // + AV_INPUT_BUFFER_PADDING_SIZE
            if (newData == null) return;
            newData.write(0, d, 0, size);
            newData.setMemory(size, 64, (byte) 0);
            // Timestamps, duration and flags are saved before av_packet_unref, which resets the
            // packet's fields, and are written back after the new data is attached.
            long pts = pkt.getLong(8), dts = pkt.getLong(16), dur = pkt.getLong(64);
            int flags = pkt.getInt(40);
            FFmpegLibrary.avcodec.av_packet_unref(pkt);   // 释放旧 data
            // av_packet_from_data hands the buffer to the packet, so it is released with the
            // packet and not here.
            FFmpegLibrary.avcodec.av_packet_from_data(pkt, newData, size);
            pkt.setLong(8, pts); pkt.setLong(16, dts); pkt.setInt(40, flags); pkt.setLong(64, dur);
        } catch (Throwable ignored) {}
    }

    /** 解码一个音频 packet，把 PCM 数据追加到 audioBufs。 */
    private void decodeAndBufferAudio(Pointer pkt) {
        if (audioCodecCtx == null) return;
        try {
            // A rejected packet is skipped; otherwise every frame it yields is converted and
            // buffered.
            if (FFmpegLibrary.avcodec.avcodec_send_packet(audioCodecCtx, pkt) < 0) return;

            while (FFmpegLibrary.avcodec.avcodec_receive_frame(audioCodecCtx, audioFrame) >= 0) {
                int nbSamples = -1;
                // The sample count comes from offset 112, with 64 as a fallback. Counts outside
                // 1..100,000 skip the frame.
                try { nbSamples = audioFrame.getInt(112); } catch (Throwable ignored) {}
                if (nbSamples <= 0) try { nbSamples = audioFrame.getInt(64); } catch (Throwable ignored) {}
                if (nbSamples <= 0 || nbSamples > 100_000) continue;

                int fmt = -1;
                // The sample format is read from 116, with 112 as a fallback. The pointer at 96 is
                // used as the array of per-channel data pointers.
                try { fmt = audioFrame.getInt(116); } catch (Throwable ignored) {}
                if (fmt <= 0) try { fmt = audioFrame.getInt(112); } catch (Throwable ignored) {}
                Pointer ext = audioFrame.getPointer(96);
                if (ext == null) continue;

                // Only for the first decoded frame, the frame's own channel count (offset 84, then
                // 80) replaces the one probed at open, and the format is logged once.
                if (!audioFmtLogged) {
                    int frameCh = -1;
                    try { frameCh = audioFrame.getInt(84); } catch (Throwable ignored) {}
                    if (frameCh <= 0) try { frameCh = audioFrame.getInt(80); } catch (Throwable ignored) {}
                    if (frameCh > 0 && frameCh != channels) channels = frameCh;
                    LOG.info("Audio: fmt={} nb={} ch={}", fmt, nbSamples, channels);
                    audioFmtLogged = true;
                }

                byte[] pcm;
                // Planar formats 6-9 and 11 are interleaved into 16-bit samples. Any other format
                // is copied as nbSamples*channels 16-bit samples from the first data pointer; for
                // example, 1024 stereo samples give 4096 bytes.
                if ((fmt >= 6 && fmt <= 9) || fmt == 11) {
                    pcm = planarToS16(ext, nbSamples, channels, fmt);
                } else {
                    Pointer data = ext.getPointer(0);
                    if (data == null) continue;
                    pcm = data.getByteArray(0, nbSamples * channels * 2);
                }
                // Empty results are dropped, and so are chunks that arrive when all 256 slots are
                // filled.
                if (pcm != null && pcm.length > 0 && audioBufCount < audioBufs.length)
                    audioBufs[audioBufCount++] = pcm;
            }
        } catch (Throwable ignored) {}
    }

    /** 冲刷音频解码器并缓冲 PCM。 */
    private void drainAudioToBuffer() {
        if (audioCodecCtx == null) return;
        try {
            // A null packet puts the decoder into drain mode so it gives up the frames it still
            // holds. The loop mirrors decodeAndBufferAudio, except that it never updates the
            // channel count.
            FFmpegLibrary.avcodec.avcodec_send_packet(audioCodecCtx, null);
            while (FFmpegLibrary.avcodec.avcodec_receive_frame(audioCodecCtx, audioFrame) >= 0) {
                int nbSamples = -1;
                try { nbSamples = audioFrame.getInt(112); } catch (Throwable ignored) {}
                if (nbSamples <= 0) try { nbSamples = audioFrame.getInt(64); } catch (Throwable ignored) {}
                if (nbSamples <= 0 || nbSamples > 100_000) continue;
                int fmt = -1;
                try { fmt = audioFrame.getInt(116); } catch (Throwable ignored) {}
                if (fmt <= 0) try { fmt = audioFrame.getInt(112); } catch (Throwable ignored) {}
                Pointer ext = audioFrame.getPointer(96);
                if (ext == null) continue;
                byte[] pcm;
                if ((fmt >= 6 && fmt <= 9) || fmt == 11)
                    pcm = planarToS16(ext, nbSamples, channels, fmt);
                else {
                    Pointer data = ext.getPointer(0); if (data == null) continue;
                    pcm = data.getByteArray(0, nbSamples * channels * 2);
                }
                if (pcm != null && pcm.length > 0 && audioBufCount < audioBufs.length)
                    audioBufs[audioBufCount++] = pcm;
            }
        } catch (Throwable ignored) {}
    }

    /** 返回并清空已缓冲的音频数据。 */
    public byte[][] flushAudioBufs() {
        // Copies only the filled prefix and resets the count, so each chunk is returned once.
        // Slots past the count keep old references until they are overwritten.
        byte[][] result = new byte[audioBufCount][];
        System.arraycopy(audioBufs, 0, result, 0, audioBufCount);
        audioBufCount = 0;
        return result;
    }

    /** fmt: AVSampleFormat 6 S16P, 7 S32P, 8 FLTP, 9 DBLP, 11 S64P。 */
    private byte[] planarToS16(Pointer ext, int nbSamples, int ch, int fmt) {
        // The output interleaves outCh channels as 16-bit little-endian values: sample i of
        // channel c lands at byte i*outCh*2 + c*2. For example, stereo with i=3 and c=1 gives byte
        // 14.
        int outCh = Math.min(ch, channels);
        int bytes = nbSamples * outCh * 2;
        byte[] out = new byte[bytes];
        for (int c = 0; c < outCh; c++) {
            Pointer plane = ext.getPointer(c * 8L);
            // A null plane leaves that channel as zero samples.
            if (plane == null) continue;
            if (fmt == 8 || fmt == 9) {
                float[] f32 = fmt == 8 ? plane.getFloatArray(0, nbSamples) : null;
                double[] f64 = fmt == 9 ? plane.getDoubleArray(0, nbSamples) : null;
                for (int i = 0; i < nbSamples; i++) {
                    float f = f32 != null ? f32[i] : (float) f64[i];
                    // Float samples are scaled by 32767 and clamped. For example, 0.5 rounds to
                    // 16384 and is written as bytes 0x00, 0x40, while 1.2 clamps to 32767.
                    int s = Math.round(f * 32767f);
                    if (s > 32767) s = 32767; if (s < -32768) s = -32768;
                    int idx = i*outCh*2 + c*2;
                    out[idx] = (byte)(s & 0xFF); out[idx+1] = (byte)((s >> 8) & 0xFF);
                }
            } else {
                int step = fmt == 11 ? 4 : fmt == 7 ? 2 : 1;   // S32P/S64P：取小端样本的高 16 位
                short[] s16 = plane.getShortArray(0, nbSamples * step);
                for (int i = 0; i < nbSamples; i++) {
                    // For S32P, sample i occupies words 2i and 2i+1, and word 2i+1 is the one
                    // kept.
                    int idx = i*outCh*2 + c*2; int s = s16[i*step + step - 1];
                    out[idx] = (byte)(s & 0xFF); out[idx+1] = (byte)((s >> 8) & 0xFF);
                }
            }
        }
        return out;
    }

    /** 解码下一帧视频，返回 RGBA 像素或 null（文件结束或出错）。同时缓冲音频。 */
    public int[] decodeFrame() {
        if (fmtCtx == null) return null;
        try {
            while (true) {
                // Frames already held by the decoder are received before a new packet is read, so
                // a packet that yields several frames returns them over successive calls. A frame
                // only counts when the int at offset 64 is positive.
                int ret = FFmpegLibrary.avcodec.avcodec_receive_frame(codecCtx, frame);
                if (ret == 0 && frame.getInt(64) > 0) return toRGBA();

                // At end of input, the video decoder gets a null packet to drain, leftover audio
                // is buffered, and one more frame is tried; null signals the end or an error.
                if (FFmpegLibrary.avformat.av_read_frame(fmtCtx, packet) < 0) {
                    FFmpegLibrary.avcodec.avcodec_send_packet(codecCtx, null);
                    drainAudioToBuffer();
                    ret = FFmpegLibrary.avcodec.avcodec_receive_frame(codecCtx, frame);
                    return (ret == 0 && frame.getInt(64) > 0) ? toRGBA() : null;
                }
                int pktStream = packet.getInt(36);
                // Audio packets are decoded immediately, so buffered audio keeps pace with the
                // video demuxed so far. Without an audio stream, the index is -1 and no packet
                // matches.
                if (pktStream == audioStreamIndex) {
                    decodeAndBufferAudio(packet);
                    FFmpegLibrary.avcodec.av_packet_unref(packet);
                    continue;
                }
                // Packets from other streams are released and skipped.
                if (pktStream != streamIndex) { FFmpegLibrary.avcodec.av_packet_unref(packet); continue; }
                // Each video packet is rewritten to start codes if needed, sent to the decoder and
                // then unreferenced. The send result is not checked; the loop goes straight back
                // to receiving.
                avc1ToAnnexB(packet);
                FFmpegLibrary.avcodec.avcodec_send_packet(codecCtx, packet);
                FFmpegLibrary.avcodec.av_packet_unref(packet);
            }
        } catch (Throwable t) { LOG.error("Decode error: {}", t.getMessage(), t); return null; }
    }

    private int getFrameWidth() {
        try { int w = frame.getInt(104); if (w > 0) return w; } catch (Throwable ignored) {}
        return width;
    }
    private int getFrameHeight() {
        try { int h = frame.getInt(108); if (h > 0) return h; } catch (Throwable ignored) {}
        return height;
    }

    /**
     * Resolves the pixel format and plane strides, then locates the three planes. Frames not in
     * YUV420P are first converted through swscale. The planes are then copied into tightly packed
     * arrays, and each pixel is converted with fixed-point arithmetic.
     */
    private int[] toRGBA() {
        int pixFmt = -1;
        try { pixFmt = frame.getInt(116); } catch (Throwable ignored) {}
        if (pixFmt <= 0) try { pixFmt = frame.getInt(112); } catch (Throwable ignored) {}
        // The format is read from offset 116, then 112. A non-positive result is treated as
        // YUV420P, which is also value 0.
        if (pixFmt <= 0) pixFmt = AV_PIX_FMT_YUV420P;

        int fw = getFrameWidth(), fh = getFrameHeight();
        int lsY = fw, lsU = fw / 2, lsV = fw / 2;
        try { lsY = frame.getInt(64); } catch (Throwable ignored) {}
        try { lsU = frame.getInt(68); } catch (Throwable ignored) {}
        try { lsV = frame.getInt(72); } catch (Throwable ignored) {}
        // Strides come from offsets 64, 68 and 72. Non-positive values fall back to the width,
        // half the width, and the U stride.
        if (lsY <= 0) lsY = fw; if (lsU <= 0) lsU = fw/2; if (lsV <= 0) lsV = lsU;

        Pointer[] p = new Pointer[3];
        try { Pointer x = frame.getPointer(96);
            p[0] = x.getPointer(0); p[1] = x.getPointer(8); p[2] = x.getPointer(16);
        } catch (Throwable t) { return null; }
        if (p[0] == null) return null;
        // Missing chroma pointers are derived as if the planes were contiguous. For 640x480 with a
        // stride of 640, U starts 307200 bytes after Y, and V starts 76800 bytes (320*240) after
        // U.
        if (p[1] == null) p[1] = new Pointer(Pointer.nativeValue(p[0]) + (long)lsY * fh);
        if (p[2] == null) p[2] = new Pointer(Pointer.nativeValue(p[0]) + (long)lsY * fh + (long)lsU * (fh/2));
        if (pixFmt != AV_PIX_FMT_YUV420P) {
            // 其他像素格式（4:2:2、4:4:4、10 位等）先经 swscale 转为 8 位 YUV420P
            Pointer sws = FFmpegLibrary.swscale.sws_getContext(fw, fh, pixFmt, fw, fh, AV_PIX_FMT_YUV420P, 2 /* SWS_BILINEAR */, null, null, null);
            if (sws == null) return null;
            // The Y stride is rounded up to a multiple of 64; for example, width 1000 gives 1024
            // and chroma strides of 512. The chroma buffers hold (fh+1)/2 rows, and each buffer
            // gets 64 spare bytes.
            lsY = (fw + 63) & ~63; lsU = lsV = lsY / 2;
            p = new Pointer[]{new Memory((long) lsY * fh + 64), new Memory((long) lsU * ((fh + 1) / 2) + 64),
                              new Memory((long) lsV * ((fh + 1) / 2) + 64), null};
            // The frame's first eight pointers and the eight ints at offset 64 are passed as
            // source planes and strides. The scaling context is freed right after this single
            // call, so a new one is built for every frame.
            FFmpegLibrary.swscale.sws_scale(sws, frame.getPointerArray(0, 8), frame.getIntArray(64, 8), 0, fh,
                                            p, new int[]{lsY, lsU, lsV, 0});
            FFmpegLibrary.swscale.sws_freeContext(sws);
        }

        // Rows are copied without their stride padding into width-packed arrays; a row that fails
        // to read stays zero.
        byte[] y = new byte[fw*fh], u = new byte[fw/2*(fh/2)], v = new byte[fw/2*(fh/2)];
        for (int row = 0; row < fh; row++) try { p[0].read((long)row*lsY, y, row*fw, fw); } catch (Throwable ignored) {}
        for (int row = 0; row < fh/2; row++) try { p[1].read((long)row*lsU, u, row*(fw/2), fw/2); } catch (Throwable ignored) {}
        for (int row = 0; row < fh/2; row++) try { p[2].read((long)row*lsV, v, row*(fw/2), fw/2); } catch (Throwable ignored) {}

        int[] px = new int[fw*fh];
        for (int row = 0; row < fh; row++) {
            // Each 2x2 block of luma shares one chroma sample, so the chroma row and column
            // indices are halved.
            int uvR = row/2;
            for (int col = 0; col < fw; col++) {
                int yi = row*fw+col, uvi = uvR*(fw/2)+col/2;
                int yy=y[yi]&0xFF, uu=(u[uvi]&0xFF)-128, vv=(v[uvi]&0xFF)-128;
                // Coefficients are scaled by 1024 (1436≈1.402, 352≈0.344, 731≈0.714, 1814≈1.772),
                // and 512 is added for rounding. For example, Y=128 with U=V=128 gives r=g=b=128.
                int r=clip(yy+((vv*1436+512)>>10)), g=clip(yy-((uu*352+vv*731+512)>>10)), b=clip(yy+((uu*1814+512)>>10));
                // Red goes in the low byte, green in the next byte, blue in bits 16-23, and opaque
                // alpha on top; the mid-gray example becomes 0xFF808080.
                px[yi]=0xFF000000|(b<<16)|(g<<8)|r;
            }
        }
        return px;
    }

    /**
     * Clamps to the byte range 0..255.
     */
    private int clip(int v) { return v<0?0:(v>255?255:v); }

    @Override
    public void close() {
        urlMem = null;
        // Each native object is freed through FFmpeg's pointer-to-pointer free call and its field
        // is set to null, so a second close, including the one at the start of open, does nothing.
        if (audioFrame != null) { PointerByReference pp = new PointerByReference(audioFrame);
            FFmpegLibrary.avutil.av_frame_free(pp); audioFrame = null; }
        if (audioCodecCtx != null) { PointerByReference pp = new PointerByReference(audioCodecCtx);
            FFmpegLibrary.avcodec.avcodec_free_context(pp); audioCodecCtx = null; }
        if (frame != null) { PointerByReference pp = new PointerByReference(frame);
            FFmpegLibrary.avutil.av_frame_free(pp); frame = null; }
        if (packet != null) { PointerByReference pp = new PointerByReference(packet);
            FFmpegLibrary.avcodec.av_packet_free(pp); packet = null; }
        if (codecCtx != null) { PointerByReference pp = new PointerByReference(codecCtx);
            FFmpegLibrary.avcodec.avcodec_free_context(pp); codecCtx = null; }
        if (fmtCtx != null) { PointerByReference pp = new PointerByReference(fmtCtx);
            FFmpegLibrary.avformat.avformat_close_input(pp); fmtCtx = null; }
    }
}
