/*
 * Static file helpers: a recursive delete that removes links without entering them, and extraction
 * of a zip or jar into a folder, which Platform uses to lay out a new JRE and install4j files.
 */
package com.fenvetro.jnlp.utils;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Deletes the folder tree without following links. Returns true when nothing is left.
     */
    public static boolean deleteDirectory(@NotNull File directory) {
        // A link to a folder is not a directory here, so only the link is deleted and its target's
        // files stay. If listFiles returns null on a read error, that is treated as no children,
        // and the delete below then fails.
        File[] children = Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS) ? directory.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // The first failure stops the walk and returns false; files deleted so far stay
                // gone and the rest stay in place.
                if (!deleteDirectory(child)) {
                    return false;
                }
            }
        }
        // A path that does not exist returns false.
        return directory.delete();
    }

    /**
     * Extracts every entry of the zip (or jar) into the target folder, replacing existing files.
     */
    public static void unzip(@NotNull File zipFile, @NotNull File targetDirectory) throws IOException {
        try (InputStream in = Files.newInputStream(zipFile.toPath()); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Entry names are resolved against the target, so the entry bin/java lands at
                // target/bin/java.
                Path target = targetDirectory.toPath().resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // A zip may omit folder entries, so each file's parent folders are created
                    // first.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry, because the stream reads until that entry
                    // ends.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
