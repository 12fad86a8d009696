// Stand-in for Oculus's shaderpacks folder (Oculus is not served here): lists the packs in it.
package net.irisshaders.iris.shaderpack.discovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class ShaderpackDirectoryManager {
    private final Path root;

    public ShaderpackDirectoryManager(Path root) {
        this.root = root;
    }

    /** The folders and .zip files in shaderpacks, by name, sorted. */
    public List<String> enumerate() throws IOException {
        try (Stream<Path> entries = Files.list(root)) {
            return entries.filter(p -> Files.isDirectory(p) || p.getFileName().toString().endsWith(".zip"))
                    .map(p -> p.getFileName().toString()).sorted().toList();
        }
    }
}
