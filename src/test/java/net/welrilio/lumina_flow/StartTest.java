/*
 * Checks what one boot of the game leaves behind. The two commands are registered, the stop packet
 * reaches the client, the mp4 folder exists, and the FFmpeg zip has been fetched and unpacked into
 * the natives folder under the test's temporary root.
 */
package net.welrilio.lumina_flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.welrilio.lumina_flow.cg.ffmpeg.FFmpegLibrary;

class StartTest {

    @Test
    void bootRegistersCommandsAndPacketMakesMp4AndFetchesFfmpeg() {
        // Completing an empty root gives the root literals in registration order.
        assertEquals(List.of("shader", "cg"), TestGame.type("/\t"));
        // an unregistered message would throw in the channel
        assertEquals(List.of("Sent stop to 1 player(s)"), TestGame.type("/cg stop @a"));
        assertTrue(new File(TestGame.GAME_DIR, "mp4").isDirectory());

        // The four fake DLLs cannot load, so tryLoad returns false. It still has to finish the
        // download first, which is why the folder is filled afterwards.
        assertFalse(FFmpegLibrary.tryLoad());   // waits for the download; these are no real DLLs
        File natives = TestGame.ROOT.resolve("lumina_flow_natives").toFile();
        // Only the DLLs from ffmpeg/bin land in natives. The README in the zip does not.
        assertEquals(Set.of("avformat-62.dll", "avcodec-62.dll", "avutil-60.dll", "swscale-9.dll"),
                Set.of(natives.list()));
    }
}
