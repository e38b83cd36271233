/*
 * Checks finishUpdatingJreUpdaterModule against a missing index and an already finished one, and
 * executeAndWaitProcess against success, failure and timeout; the process cases need sh and sleep
 * on the path.
 */
package com.fenvetro.jnlp.platform.command;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandUtilsTest {

    @Test
    void finishUpdatingLeavesFinishedIndexAndRefusesMissingOne(@TempDir Path moduleRoot) throws Exception {
        // With no index.xml yet, the parse error must reach the caller as IOException.
        assertThrows(IOException.class, () -> CommandUtils.finishUpdatingJreUpdaterModule(moduleRoot.toFile()));
        String finished = "<module current=\"2.0\"/>";
        Files.writeString(moduleRoot.resolve("index.xml"), finished);
        CommandUtils.finishUpdatingJreUpdaterModule(moduleRoot.toFile());
        // A Transformer rewrite would add an XML declaration, so exact equality shows the finished
        // index was not rewritten.
        assertEquals(finished, Files.readString(moduleRoot.resolve("index.xml")));
    }

    @Test
    void executeAndWaitProcessTellsWhetherCommandSucceededInTime() throws Exception {
        assertTrue(CommandUtils.executeAndWaitProcess(10, TimeUnit.SECONDS, "sh", "-c", "exit 0"));
        assertFalse(CommandUtils.executeAndWaitProcess(10, TimeUnit.SECONDS, "sh", "-c", "exit 3"));
        long start = System.nanoTime();
        assertFalse(CommandUtils.executeAndWaitProcess(300, TimeUnit.MILLISECONDS, "sleep", "30"));
        // Finishing in under ten seconds shows the 30-second sleep was killed at the 300 ms limit
        // rather than waited out.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }
}
