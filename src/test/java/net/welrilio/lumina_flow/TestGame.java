/*
 * Boots the game once for the whole test run and exposes the player source that tests type
 * commands with. The static block redirects java.io.tmpdir to a fresh folder and serves a fake
 * FFmpeg zip from a local HTTP server, then boots. Its order matters: both system properties have
 * to be set before Main.boot reads them.
 */
package net.welrilio.lumina_flow;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;

/**
 * The game as the launcher boots it, once for all tests: the host and FFmpegLibrary keep static state.
 * java.io.tmpdir points at a new folder, and the FFmpeg zip comes from a local HTTP server.
 */
final class TestGame {
    static final Path ROOT;
    static final File GAME_DIR;
    static final CommandSourceStack PLAYER;

    static {
        try {
            ROOT = Files.createTempDirectory("lumina_flow_test");
            // Set before boot so anything the game writes under the temp dir, such as
            // lumina_flow_natives, lands inside ROOT.
            System.setProperty("java.io.tmpdir", ROOT.toString());
            byte[] zip = ffmpegZip();
            // Port 0 lets the system pick a free port. The real one is read back for the URL
            // below.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/ffmpeg.zip", exchange -> {
                // The length is known in advance, so the response is sent with a fixed content
                // length.
                exchange.sendResponseHeaders(200, zip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(zip);
                }
            });
            server.start();
            // Points the FFmpeg download at this server instead of any outside address.
            System.setProperty("lumina_flow.ffmpeg.url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/ffmpeg.zip");
            GAME_DIR = ROOT.resolve("game").toFile();
            // Main.boot returns the player's command source, which every call to type reuses.
            PLAYER = Main.boot(GAME_DIR);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestGame() {}

    /** What the launcher shows for a typed line. */
    static List<String> type(String line) {
        // Returns the lines the launcher would display for this input, including completions when
        // the line ends in a tab.
        return Main.handle(line, PLAYER);
    }

    private static byte[] ffmpegZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : List.of("ffmpeg/bin/avformat-62.dll", "ffmpeg/bin/avcodec-62.dll",
                    "ffmpeg/bin/avutil-60.dll", "ffmpeg/bin/swscale-9.dll", "ffmpeg/README.txt")) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content is just its own name, so the DLLs are placeholders that
                // cannot be loaded.
                zip.write(name.getBytes());
            }
        }
        return bytes.toByteArray();
    }
}
