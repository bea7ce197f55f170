/*
 * Replaces a file whole or not at all. The text goes to a sibling .tmp file and is flushed to
 * disk, then renamed over the target atomically. Finally the folder is flushed so that the rename
 * also survives a crash.
 */
package pt.lanvilia.data;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public final class DurableFiles {
    private DurableFiles() {
    }

    public static void forceFile(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    public static void forceDirectory(Path directory) throws IOException {
        // O Windows nao abre pastas como canal; ali a mudanca de nome ja e registada pelo sistema de ficheiros.
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            return;
        }
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    static void write(Path target, String text) throws IOException {
        Path directory = target.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        Path temporary = directory.resolve(target.getFileName() + ".tmp");
        try {
            Files.writeString(temporary, text, StandardCharsets.UTF_8);
            forceFile(temporary);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary name is already gone; after a failure this
            // removes the partial copy before the exception propagates.
            Files.deleteIfExists(temporary);
        }
        forceDirectory(directory);
    }
}
