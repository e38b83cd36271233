/*
 * Runs FileReplacer in a separate JVM on a folder laid out by StandInInstallation, passing the
 * updater folder and then the JRE folder, the order Platform.updateInstallation uses. One case
 * gives an updater folder outside the application root and expects a non-zero exit whose output
 * names it. The other supplies a new JRE jar for macOS and, after the launcher restarts, checks
 * where the new JRE, its backup and the temporary folder end up.
 */
package com.fenvetro.jreupdater;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.command.PlatformNameBuilder;
import com.fenvetro.jnlp.utils.OsType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileReplacerTest {

    @Test
    void refusesPathOutsideApplicationRoot(@TempDir Path dir) throws Exception {
        // An empty root is enough here, because the run must stop at the path check.
        Path root = Files.createDirectory(dir.resolve("app"));
        String outside = dir.resolve("elsewhere").toString();
        // target/classes is the class path, so this case needs the compiled main classes under the
        // working directory.
        Process process = StandInInstallation.start(root, Collections.emptyList(), "target/classes",
                FileReplacer.class, outside, root.resolve("jre").toString());
        try {
            assertTrue(process.waitFor(StandInInstallation.TIME_LIMIT_SECONDS, TimeUnit.SECONDS));
            assertNotEquals(0, process.exitValue());
            // The output log doubles as the failure message, showing what the child printed.
            assertTrue(StandInInstallation.output(root).contains(outside), StandInInstallation.output(root));
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void swapsJreOnMac(@TempDir Path dir) throws Exception {
        Path root = StandInInstallation.create(dir.resolve("app"));
        Path moduleVersion = StandInInstallation.moduleVersionFolder(root);
        // The stale file must vanish, so the old backup is expected to be replaced as a whole, not
        // merged into.
        Files.createDirectories(root.resolve("backup.jre"));
        Files.writeString(root.resolve("backup.jre/stale"), "stale");
        Platform platform = Platform.getInstance();
        // The child runs this JVM's java binary, so its os.arch and data model match; only the OS
        // is forced to MAC, which gives, for example, mac_aarch64_x64.jar on a 64-bit aarch64 JVM.
        String jreJarName = PlatformNameBuilder.create().os(OsType.MAC).arch(platform.getJREArch())
                .bitness(platform.getJREBitness()).build() + ".jar";
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(moduleVersion.resolve(jreJarName)))) {
            // A zip entry carries no permissions, so the executable check below depends on
            // extractJre marking bin files.
            jar.putNextEntry(new ZipEntry("bin/java"));
            jar.write("#!/bin/sh\n".getBytes());
            jar.putNextEntry(new ZipEntry("release"));
            jar.write("new jre".getBytes());
        }

        // An os.name starting with Mac makes the child's Platform detect MAC.
        List<String> macOs = List.of("-Dos.name=Mac OS X", "-Dsun.awt.fontconfig=stubs/mac-fontconfig.properties");
        Process process = StandInInstallation.start(root, macOs, moduleVersion.resolve("jreupdater.jar").toString(),
                FileReplacer.class, moduleVersion.toString(), root.resolve("jre").toString());
        try {
            // Waits for the launcher's restart line before checking the exit status.
            StandInInstallation.awaitLauncherLog(root);
            assertTrue(process.waitFor(StandInInstallation.TIME_LIMIT_SECONDS, TimeUnit.SECONDS));
            assertEquals(0, process.exitValue(), StandInInstallation.output(root));
        } finally {
            process.destroyForcibly();
        }
        assertEquals("new jre", Files.readString(root.resolve("jre/release")));
        assertTrue(Files.isExecutable(root.resolve("jre/bin/java")));
        // The previous JRE's release text must now sit in backup.jre, and new.jre must be gone.
        assertEquals("old jre\n", Files.readString(root.resolve("backup.jre/release")));
        assertFalse(Files.exists(root.resolve("backup.jre/stale")));
        assertFalse(Files.exists(root.resolve("new.jre")));
    }
}
