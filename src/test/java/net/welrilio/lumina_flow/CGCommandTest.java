/*
 * Tests the /cg video command as the launcher shows it. Each test first fills the shared mp4
 * folder with a 2 MB intro.mp4, a tiny clip.wmv and a notes.txt. It then checks listing, local and
 * targeted play, stop, the permission gate on targets and name completion. Local play is expected
 * to fail because FFmpeg is not loaded in these runs.
 */
package net.welrilio.lumina_flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.welrilio.lumina_flow.cg.CGClient;
import net.welrilio.lumina_flow.cg.CGScreen;

class CGCommandTest {
    /**
     * The game folder is shared by all tests, so files left here by one test are seen by the next.
     */
    private final Path mp4 = TestGame.GAME_DIR.toPath().resolve("mp4");

    @BeforeEach
    void videos() throws IOException {
        Files.createDirectories(mp4);
        try (RandomAccessFile intro = new RandomAccessFile(mp4.resolve("intro.mp4").toFile(), "rw")) {
            // setLength gives exactly 2 * 1024 * 1024 bytes, so the list shows "(2MB)" without
            // writing any data.
            intro.setLength(2 * 1024 * 1024);
        }
        // clip.wmv holds 4 bytes, which the listing rounds down to "(0MB)". notes.txt has no video
        // extension and must not appear.
        Files.writeString(mp4.resolve("clip.wmv"), "clip");
        Files.writeString(mp4.resolve("notes.txt"), "notes");
    }

    @Test
    void listShowsVideosWithSizes() throws IOException {
        assertEquals(Set.of("=== Videos in mp4/ ===", " intro.mp4 (2MB)", " clip.wmv (0MB)"),
                Set.copyOf(TestGame.type("/cg list")));

        // The @BeforeEach method recreates both videos before the next test, so deleting them here
        // does not leak.
        Files.delete(mp4.resolve("intro.mp4"));
        Files.delete(mp4.resolve("clip.wmv"));
        assertEquals(List.of("No video files found in mp4/"), TestGame.type("/cg list"));
    }

    @Test
    void localPlayNeedsFfmpeg() {
        assertEquals(List.of("FFmpeg not available"), TestGame.type("/cg play intro.mp4"));
    }

    @Test
    void playToTargetsSendsPacketToClientHandler() {
        // The receiving client fails to play (no FFmpeg), and that failure is shown before the
        // sender's count of targets.
        assertEquals(List.of("Failed to play: intro.mp4", "Sent play to 1 player(s)"),
                TestGame.type("/cg play intro.mp4 @a"));
        assertEquals(List.of("File not found: missing.mp4"), TestGame.type("/cg play missing.mp4 @a"));
        // A ".." name is refused with the same message as a missing file.
        assertEquals(List.of("File not found: .."), TestGame.type("/cg play .. @a"));
        assertEquals(List.of("No player was found"), TestGame.type("/cg play intro.mp4 Nobody"));
    }

    @Test
    void stopClosesVideoScreenLocallyAndOnTargets() {
        Minecraft client = Minecraft.m_91087_();
        client.m_91152_(new CGScreen(CGClient.engine()));
        assertEquals(List.of("Stopped"), TestGame.type("/cg stop"));
        // The screen field is null once the video screen is closed.
        assertNull(client.f_91080_);

        client.m_91152_(new CGScreen(CGClient.engine()));
        assertEquals(List.of("Sent stop to 1 player(s)"), TestGame.type("/cg stop @a"));
        assertNull(client.f_91080_);
    }

    @Test
    void targetsNeedPermissionLevelTwo() {
        CommandSourceStack player = TestGame.PLAYER;
        // The same player at permission level 1, so only the level-2 target nodes differ.
        CommandSourceStack guest = new CommandSourceStack(player.m_81377_(), player.getPlayer(), 1);
        for (String command : List.of("/cg play intro.mp4 @a", "/cg stop @a")) {
            List<String> shown = Main.handle(command, guest);
            assertEquals(1, shown.size());
            // The dispatcher treats a node the source may not use as absent, so the command looks
            // unknown rather than forbidden.
            assertTrue(shown.get(0).startsWith("Unknown or incomplete command"), shown.get(0));
        }
    }

    @Test
    void playSuggestsVideoNames() {
        // A trailing tab asks for completion. The set ignores order, and notes.txt must not be
        // offered.
        assertEquals(Set.of("intro.mp4", "clip.wmv"), Set.copyOf(TestGame.type("/cg play \t")));
    }
}
