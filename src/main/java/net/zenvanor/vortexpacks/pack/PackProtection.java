package net.zenvanor.vortexpacks.pack;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.zenvanor.vinject.annotation.component.Component;

/** Zips a generated version folder into the pack zip players download. */
@Component
public class PackProtection {

    /** DOS time of every entry, so the same files always give the same bytes. */
    private static final LocalDateTime FIXED_TIME = LocalDateTime.of(2000, 1, 1, 0, 0);

    /**
     * Zips {@code sourceDir} deterministically (sorted entries, fixed times), so unchanged content keeps its
     * SHA-1 and is not uploaded again. {@code protect} changes nothing: the pack stays a valid zip.
     */
    public void createProtectedZip(File sourceDir, File zipFile, boolean protect) throws IOException {
        if (!sourceDir.isDirectory()) {
            throw new IOException("Not a directory: " + sourceDir);
        }
        Path root = sourceDir.toPath();
        Path target = zipFile.toPath().toAbsolutePath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile)
                    .filter(p -> !p.toAbsolutePath().equals(target))
                    .sorted((a, b) -> entryName(root, a).compareTo(entryName(root, b)))
                    .toList();
        }
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp);
             ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.setLevel(9);
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(entryName(root, file));
                entry.setTimeLocal(FIXED_TIME);
                zip.putNextEntry(entry);
                Files.copy(file, zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            Files.deleteIfExists(tmp);
            throw e;
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String entryName(Path root, Path file) {
        return root.relativize(file).toString().replace(File.separatorChar, '/');
    }
}
