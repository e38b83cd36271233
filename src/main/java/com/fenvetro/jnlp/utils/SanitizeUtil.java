/*
 * Checks that a path stays inside a root folder; both are made absolute against the working
 * directory and normalized before they are compared.
 */
package com.fenvetro.jnlp.utils;

import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public final class SanitizeUtil {
    private SanitizeUtil() {
    }

    /**
     * Throws a SecurityException unless the absolute, normalized path lies inside the root. Case is
     * ignored on Windows.
     */
    public static void ensureSafeFilePath(@NotNull String path, @NotNull OsType osType, @NotNull String root) {
        // Path.startsWith compares whole name elements: with root /opt/app,
        // /opt/app/jre/../jre/bin passes, while /opt/app2/x and /opt/app/../etc throw.
        if (!normalize(path, osType).startsWith(normalize(root, osType))) {
            throw new SecurityException("Path " + path + " is outside of " + root);
        }
    }

    @NotNull
    private static Path normalize(@NotNull String path, @NotNull OsType osType) {
        String normalized = Paths.get(path).toAbsolutePath().normalize().toString();
        // Lower-casing only on Windows makes C:\App and c:\app match there.
        return Paths.get(osType == OsType.WINDOWS ? normalized.toLowerCase(Locale.ROOT) : normalized);
    }
}
