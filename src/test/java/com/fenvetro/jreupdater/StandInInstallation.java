/*
 * Test helper that lays out an installation with stubs/installation.sh and runs a main class in a
 * fresh JVM against it, capturing output to output.log next to the root. Tests then poll
 * launcher.log, written when the launcher restarts, and read output.log for failure messages.
 * TIME_LIMIT_SECONDS bounds every wait.
 */
package com.fenvetro.jreupdater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Lays out the stand-in installation of stubs/installation.sh and runs the module in new JVMs on it.
 */
final class StandInInstallation {
    static final long TIME_LIMIT_SECONDS = 60;

    private StandInInstallation() {
    }

    static Path create(Path dir) throws Exception {
        // The script path is relative, so tests must run from the project folder; the script's
        // output shows in the test's console.
        Process process = new ProcessBuilder("sh", "stubs/installation.sh", dir.toString()).inheritIO().start();
        assertTrue(process.waitFor(TIME_LIMIT_SECONDS, TimeUnit.SECONDS));
        // A non-zero script status fails the test before any updater runs.
        assertEquals(0, process.exitValue());
        return dir;
    }

    static Path moduleVersionFolder(Path root) {
        return root.resolve("modules/jreupdater/2.0");
    }

    /**
     * Starts mainClass with the README's settings for this root; its output goes to output.log
     * beside the root.
     */
    static Process start(Path root, List<String> jvmOptions, String classPath, Class<?> mainClass, String... args)
            throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        // PlatformAppInfo reads install4j.appDir as the application root, so the child works
        // inside this folder.
        command.add("-Dinstall4j.appDir=" + root);
        // Platform.restartApplication starts whatever this names, so the restart goes to
        // root/launcher.
        command.add("-Dexe4j.moduleName=" + root.resolve("launcher"));
        command.addAll(Arrays.asList("-cp", classPath, mainClass.getName()));
        command.addAll(Arrays.asList(args));
        File output = root.resolveSibling("output.log").toFile();
        // Standard error is merged into output.log, and the file is overwritten on each start.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    static String output(Path root) {
        try {
            return Files.readString(root.resolveSibling("output.log"));
        } catch (IOException e) {
            // A read error becomes the returned text, so it still serves as an assertion message.
            return e.toString();
        }
    }

    /**
     * Waits for the stand-in launcher's restart line.
     */
    static String awaitLauncherLog(Path root) throws Exception {
        Path log = root.resolve("launcher.log");
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIME_LIMIT_SECONDS);
        // An empty file counts as not yet written, so a log that has just been created is not read
        // too early.
        while (!(Files.exists(log) && Files.size(log) > 0)) {
            // Past the deadline the test fails with the child's output; until then it polls every
            // 100 ms.
            assertTrue(System.nanoTime() < deadline, () -> "no restart; output: " + output(root));
            Thread.sleep(100);
        }
        return Files.readString(log);
    }
}
