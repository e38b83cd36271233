/*
 * Checks Install4jWinRegistry's registry key and its reg.exe commands, and its conversion between
 * an Instant and a Windows file time in both directions.
 */
package com.fenvetro.jreupdater;

import org.junit.jupiter.api.Test;

import java.nio.file.Paths;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class Install4jWinRegistryTest {
    private static final String REG = "C:\\Windows\\System32\\reg.exe";
    private static final String KEY = "HKEY_CURRENT_USER\\Software\\ej-technologies\\exe4j\\jvms\\app/jre/bin/java.exe";

    @Test
    void buildsRegistryKeyAndCommands() {
        // The expected key lower-cases the relative path and joins its parts with forward slashes
        // under the exe4j jvms key.
        assertEquals(KEY, Install4jWinRegistry.createRegKey(Paths.get("App", "JRE", "bin", "java.exe")));
        // Both commands have the reg add shape, key, /v name, /t type, /d data, /f, and the
        // last-write data is passed through unchanged.
        assertArrayEquals(new String[]{REG, "add", KEY, "/v", "Version", "/t", "REG_SZ", "/d", "11.0.2", "/f"},
                Install4jWinRegistry.createVersionCommand(REG, KEY, "11.0.2"));
        assertArrayEquals(new String[]{REG, "add", KEY, "/v", "LastWriteTime", "/t", "REG_BINARY", "/d",
                        "0100000000000000", "/f"},
                Install4jWinRegistry.createLastWriteTimeCommand(REG, KEY, "0100000000000000"));
    }

    @Test
    void winFileTimeCountsHundredNanosecondsSince1601() {
        // One second and 500 ns after the file-time epoch is 10,000,000 plus 5 units of 100 ns,
        // that is 10,000,005; its hex 0x989685, written as eight bytes lowest first, gives
        // 8596980000000000.
        Instant instant = Instant.parse("1601-01-01T00:00:01.000000500Z");
        Install4jWinRegistry.WinFileTime time = new Install4jWinRegistry.WinFileTime(instant);
        assertEquals(10_000_005L, time.getFileTime());
        assertEquals("8596980000000000", time.toHexString());
        // Converting back must give the same Instant, so nothing is lost at 100 ns resolution.
        assertEquals(instant, time.toInstant());
    }
}
