package net.zenvanor.vortexpacks.pack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import net.zenvanor.vinject.annotation.component.Component;

/**
 * Merges Global folder with version-specific folders in the correct order.
 * Version-specific files override global files.
 */
@Component
public class PackStructureMerger {
    
    /**
     * Merges global and version-specific packs into the output directory.
     * Version-specific files override global files.
     * 
     * @param globalPath Path to Global folder (can be null)
     * @param versionPath Path to version-specific folder (can be null)
     * @param outputDir Output directory for merged contents
     * @throws IOException If merge fails
     */
    public void mergeToDirectory(File globalPath, File versionPath, File outputDir) throws IOException {
        // A null or missing version folder leaves only the Global contents in the output.
        if (versionPath != null && versionPath.exists()) {
            mergeVersionLayers(globalPath, List.of(versionPath), outputDir);
        } else {
            mergeVersionLayers(globalPath, List.of(), outputDir);
        }
    }

    /**
     * Merges global and version-specific packs into the output directory.
     * Layers are applied in order (index 0 lowest priority, last index highest priority).
     *
     * @param globalPath    Path to Global folder (can be null)
     * @param versionLayers Version layers from lowest to highest priority
     * @param outputDir     Output directory for merged contents
     * @throws IOException If merge fails
     */
    public void mergeVersionLayers(File globalPath, List<File> versionLayers, File outputDir) throws IOException {
        // Global is copied first so later layers overwrite files at the same relative path. Files
        // found only in earlier layers stay, and outputDir is not cleared, so leftovers from
        // earlier merges remain.
        if (globalPath != null && globalPath.exists()) {
            copyDirectory(globalPath.toPath(), outputDir.toPath());
        }
        if (versionLayers == null) {
            return;
        }
        for (File layer : versionLayers) {
            if (layer != null && layer.exists()) {
                copyDirectory(layer.toPath(), outputDir.toPath());
            }
        }
    }
    
    private void copyDirectory(Path source, Path target) throws IOException {
        // Files.walk visits a directory before its contents, so target directories exist before
        // files are copied into them. A copy failure escapes as a RuntimeException wrapping the
        // IOException.
        try (Stream<Path> walk = Files.walk(source)) {
            walk.forEach(sourcePath -> {
                try {
                    Path targetPath = target.resolve(source.relativize(sourcePath));
                    if (Files.isDirectory(sourcePath)) {
                        Files.createDirectories(targetPath);
                    } else {
                        Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }
    
    /**
     * Merges a multi-pack structure for a specific version.
     * Applies multi-pack Global first, then the version-specific layers.
     */
    public void mergeMultiPack(MultiPackStructure structure, String version, File outputDir) throws IOException {
        if (structure.getGlobalPath() != null && structure.getGlobalPath().exists()) {
            mergeToDirectory(structure.getGlobalPath(), null, outputDir);
        }
        // version must be the dot-style key, e.g. 1.21.5. An unknown version copies only the
        // multi-pack Global.
        List<File> layers = structure.getVersionPaths().get(version);
        mergeVersionLayers(null, layers != null ? layers : List.of(), outputDir);
    }
}
