/*
 * Tests the /shader command against a real shaderpacks folder and config/oculus.properties. Before
 * each test, a folder pack, a .zip pack and a stray notes.txt are ensured. The tests check that
 * set writes the config, that off disables shaders, and that reload activates a pack only while it
 * still exists. Status reports what the shader loader holds after a reload.
 */
package net.welrilio.lumina_flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShaderCommandTest {
    /**
     * Shared with every other test through the one game directory, so earlier tests may have
     * changed or removed its files.
     */
    private final Path packs = TestGame.GAME_DIR.toPath().resolve("shaderpacks");

    @BeforeEach
    void shaderpacks() throws IOException {
        Files.createDirectories(packs.resolve("Complementary"));
        // createFile fails on an existing file, hence the checks. The folder call at the line
        // above already tolerates an existing folder.
        if (!Files.exists(packs.resolve("BSL_v8.2.zip"))) Files.createFile(packs.resolve("BSL_v8.2.zip"));
        if (!Files.exists(packs.resolve("notes.txt"))) Files.createFile(packs.resolve("notes.txt"));
    }

    private static List<String> status() {
        return TestGame.type("/shader status");
    }

    @Test
    void listShowsPacksAndMarksCurrent() throws IOException {
        // Makes the zip the current pack, so the list can mark it regardless of what an earlier
        // test set.
        TestGame.type("/shader set BSL_v8.2.zip");
        // The count is 2 because notes.txt is neither a folder nor a .zip. The current pack comes
        // first here, matching sorted order.
        List<String> listed = List.of("=== Shaderpacks (2) ===", " ▶ BSL_v8.2.zip (current)", " Complementary");
        assertEquals(listed, TestGame.type("/shader list"));
        assertEquals(listed, TestGame.type("/shader list @s"));

        // With the folder moved, listing has nothing to read and must report a failure. The
        // finally block restores it so later tests still find their packs.
        Path away = packs.resolveSibling("shaderpacks.away");
        Files.move(packs, away);
        try {
            assertTrue(TestGame.type("/shader list").get(0).startsWith("Failed to list shaderpacks: "));
        } finally {
            Files.move(away, packs);
        }
    }

    @Test
    void setWritesConfigAndRefusesUnknownPack() throws IOException {
        assertEquals(List.of("Switched to shaderpack: Complementary"), TestGame.type("/shader set Complementary"));
        Path config = TestGame.GAME_DIR.toPath().resolve("config/oculus.properties");
        String written = Files.readString(config);
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(config)) {
            properties.load(reader);
        }
        assertEquals("Complementary", properties.getProperty("shaderPack"));
        assertEquals("true", properties.getProperty("enableShaders"));

        assertEquals(List.of("Shaderpack \"Nope\" not found."), TestGame.type("/shader set Nope"));
        // A refused name must leave the config file byte for byte as the successful set wrote it.
        assertEquals(written, Files.readString(config));
    }

    @Test
    void statusShowsWhatOculusHasAfterReload() {
        TestGame.type("/shader set BSL_v8.2.zip");
        assertEquals(List.of("=== Shader Status ===", " Enabled: Yes", " Pack: BSL_v8.2.zip", " Active: Yes"), status());
    }

    @Test
    void offDisablesShaders() {
        TestGame.type("/shader set BSL_v8.2.zip");
        assertEquals(List.of("Shaders disabled"), TestGame.type("/shader off"));
        assertEquals(List.of("=== Shader Status ===", " Enabled: No", " Pack: BSL_v8.2.zip", " Active: No"), status());
    }

    @Test
    void reloadAppliesWhatIsInShaderpacksNow() throws IOException {
        TestGame.type("/shader set BSL_v8.2.zip");
        // The config still names the deleted pack, but reload checks the folder, so the pack stops
        // being active.
        Files.delete(packs.resolve("BSL_v8.2.zip"));
        assertEquals(List.of("Shaders reloaded"), TestGame.type("/shader reload"));
        // Index 3 is the "Active" line of the four-line status.
        assertEquals(" Active: No", status().get(3));
    }

    @Test
    void setSuggestsPackNames() {
        // Compared as a List, so suggestions must come in sorted order.
        assertEquals(List.of("BSL_v8.2.zip", "Complementary"), TestGame.type("/shader set \t"));
    }
}
