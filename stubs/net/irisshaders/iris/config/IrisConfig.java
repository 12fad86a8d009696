// Stand-in for Oculus's config (Oculus is not served here): the pack name and enabled flag in a properties file.
package net.irisshaders.iris.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

public class IrisConfig {
    private final Path file;
    private String shaderPackName;   // null: the internal pack
    private boolean enableShaders = true;

    public IrisConfig(Path file) {
        this.file = file;
    }

    /** Reads the file; while there is none, the defaults stand. */
    public void initialize() throws IOException {
        // A missing file stays missing in this stub, whereas Iris's initialize writes the defaults
        // out to a new file.
        if (!Files.exists(file)) return;
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        String pack = properties.getProperty("shaderPack", "");
        shaderPackName = pack.isEmpty() ? null : pack;
        enableShaders = Boolean.parseBoolean(properties.getProperty("enableShaders", "true"));
    }

    public Optional<String> getShaderPackName() { return Optional.ofNullable(shaderPackName); }

    public void setShaderPackName(String name) { this.shaderPackName = name; }

    public boolean areShadersEnabled() { return enableShaders; }

    public void setShadersEnabled(boolean enabled) { this.enableShaders = enabled; }

    public void save() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("shaderPack", shaderPackName == null ? "" : shaderPackName);
        properties.setProperty("enableShaders", String.valueOf(enableShaders));
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            properties.store(writer, "Oculus");
        }
    }
}
