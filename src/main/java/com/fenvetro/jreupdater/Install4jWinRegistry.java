/*
 * On Windows, records the running bundled JRE in the current user's registry under a key built
 * from its java.exe path. Two values are written, in order: Version holds java.version, and
 * LastWriteTime holds the exe's modification time as binary data. Each value is written by an
 * external command from WindowsRegistryCommandBuilder, which runs with a 5-second limit. Any
 * failure, including reflection errors while reading the file time, is logged and swallowed, so
 * callers never see an exception. WinFileTime converts between Instant and a count of
 * 100-nanosecond units since 1601-01-01 UTC, and renders that count as little-endian hex.
 */
package com.fenvetro.jreupdater;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.platform.impl.windows.WindowsCommandUtils;
import com.fenvetro.jnlp.platform.impl.windows.WindowsRegistryCommandBuilder;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Month;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Install4jWinRegistry {

    private static final Path JAVA_BIN_PATH = Paths.get("bin", "java.exe");
    private static final String VERSION_NAME = "Version";
    private static final String LAST_WRITE_TIME_NAME = "LastWriteTime";
    private static final String REGISTRY_KEY_PREFIX = "HKEY_CURRENT_USER\\Software\\ej-technologies\\exe4j\\jvms\\";
    /**
     * Quoted so that a backslash separator is matched literally instead of being read as a regex
     * escape.
     */
    private static final Pattern PATH_SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(File.separator));
    private static final String REGISTRY_KEY_PATH_SEPARATOR = "/";
    private static final long PROCESS_TIMEOUT_IN_SECONDS = 5;
    private static final TimeUnit PROCESS_TIMEOUT_TIME_UNIT = TimeUnit.SECONDS;
    // private field of the file attributes implementation holding the raw file time
    private static final String LAST_WRITE_TIME_ATTRS_FIELD = "lastWriteTime";

    private Install4jWinRegistry() {
    }

    static void registerCurrentJre() {
        try {
            String javaVersion = getJavaVersion();
            if (javaVersion == null) {
                // The exception is thrown deliberately so the catch below logs it and skips
                // registration.
                throw new NullPointerException("Cannot determine Java version");
            }
            Platform platform = Platform.getInstance();
            // Made absolute so the registry key carries the full path rather than one relative to
            // the working directory.
            Path jreExePath = getJavaExePath(platform.getCommandHelper().getBundledJreRoot()).toAbsolutePath();
            WinFileTime javaTime = getJavaExeModificationTime(jreExePath);
            log("Register JRE " + jreExePath + ". Version: " + javaVersion + ", Modification Time: " + javaTime, "registerCurrentJre");
            String regPath = WindowsCommandUtils.getRegPath(platform.getOSBitness() == PlatformBitness.X64);
            String regKey = createRegKey(jreExePath);
            boolean versionCommandExecuted = CommandUtils.executeAndWaitProcess(
                    PROCESS_TIMEOUT_IN_SECONDS,
                    PROCESS_TIMEOUT_TIME_UNIT,
                    createVersionCommand(
                            regPath,
                            regKey,
                            javaVersion
                    )
            );
            // A false result becomes an exception, so LastWriteTime is never written without a
            // Version.
            if (!versionCommandExecuted) {
                throw new RuntimeException("Cannot register JRE version");
            }
            log("JRE version registered", "registerCurrentJre");
            boolean lastWriteTimeCommandExecuted = CommandUtils.executeAndWaitProcess(
                    PROCESS_TIMEOUT_IN_SECONDS,
                    PROCESS_TIMEOUT_TIME_UNIT,
                    createLastWriteTimeCommand(
                            regPath,
                            regKey,
                            javaTime.toHexString()
                    )
            );
            if (!lastWriteTimeCommandExecuted) {
                throw new RuntimeException("Cannot register JRE last write time");
            }
            log("JRE last write time registered", "registerCurrentJre");
        } catch (Throwable t) {
            log(t.getMessage(), "registerCurrentJre", t);
        }
    }

    @NotNull
    static String[] createVersionCommand(@NotNull String regPath, @NotNull String regKey, @NotNull String version) {
        return WindowsRegistryCommandBuilder.add(regPath)
                .withKey(regKey)
                .withName(VERSION_NAME)
                .withValue(version)
                .buildAsArray();
    }

    @NotNull
    static String[] createLastWriteTimeCommand(@NotNull String regPath, @NotNull String regKey, @NotNull String hexValue) {
        // REG_BINARY makes the hex string be stored as raw bytes rather than as text.
        return WindowsRegistryCommandBuilder.add(regPath)
                .withDataType("REG_BINARY")
                .withKey(regKey)
                .withName(LAST_WRITE_TIME_NAME)
                .withValue(hexValue)
                .buildAsArray();
    }

    @NotNull
    static String createRegKey(@NotNull Path jreExePath) {
        // Splits on the platform separator, lowercases each segment and rejoins with "/", e.g.
        // C:\App\JRE\bin\java.exe becomes the prefix plus c:/app/jre/bin/java.exe.
        return REGISTRY_KEY_PREFIX +
                Stream.of(PATH_SEPARATOR_PATTERN.split(jreExePath.toString()))
                        .map(String::toLowerCase)
                        .collect(Collectors.joining(REGISTRY_KEY_PATH_SEPARATOR));
    }

    @NotNull
    static Path getJavaExePath(@NotNull File jreRoot) {
        return jreRoot.toPath().resolve(JAVA_BIN_PATH);
    }

    @NotNull
    private static WinFileTime getJavaExeModificationTime(@NotNull Path jreExePath) throws Exception {
        BasicFileAttributes attrs = Files.readAttributes(jreExePath, BasicFileAttributes.class);
        // Reads a private field of the attributes implementation class; if the field is absent or
        // inaccessible, the exception propagates to registerCurrentJre's handler. The raw long
        // goes into WinFileTime unchanged, so it must already be in 100-ns units since 1601.
        Field lastWriteTimeField = attrs.getClass().getDeclaredField(LAST_WRITE_TIME_ATTRS_FIELD);
        lastWriteTimeField.setAccessible(true);
        return new WinFileTime(lastWriteTimeField.getLong(attrs));
    }

    @Nullable
    private static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    private static void log(@NotNull String message, @NotNull String method) {
        Logger.getInstance().out(Install4jWinRegistry.class.getSimpleName() + ": " + method + ": " + message);
    }

    private static void log(@NotNull String message, @NotNull String method, @NotNull Throwable error) {
        Logger.getInstance().out(Install4jWinRegistry.class.getSimpleName() + ": " + method + ": " + message, error);
    }

    static final class WinFileTime {

        private static final int NANOSECONDS_IN_UNIT = 100;
        /**
         * 1,000,000,000 ns per second divided by 100 gives 10,000,000 units per second.
         */
        private static final long UNITS_IN_SECOND = TimeUnit.SECONDS.toNanos(1) / NANOSECONDS_IN_UNIT;
        private static final long EPOCH_START_IN_SECONDS = OffsetDateTime.of(
                LocalDate.of(1601, Month.JANUARY, 1),
                LocalTime.MIDNIGHT,
                ZoneOffset.UTC
        ).toInstant().getEpochSecond();
        private static final String BYTE_HEX_FORMAT = "%02X";

        private final long fileTime;

        WinFileTime(@NotNull Instant instant) {
            // Shifts the Unix-epoch seconds to the 1601 epoch, then adds sub-second nanoseconds in
            // 100-ns units; e.g. 1601-01-01T00:00:01.0000005Z gives 1 * 10,000,000 + 500 / 100 =
            // 10,000,005.
            long seconds = instant.getEpochSecond() - EPOCH_START_IN_SECONDS;
            long nanoseconds = instant.getNano();
            this.fileTime = seconds * UNITS_IN_SECOND + nanoseconds / NANOSECONDS_IN_UNIT;
        }

        WinFileTime(long fileTime) {
            this.fileTime = fileTime;
        }

        @Override
        public String toString() {
            return toInstant().toString();
        }

        long getFileTime() {
            return fileTime;
        }

        @NotNull
        String toHexString() {
            // ByteBuffer writes big-endian, so reading the bytes backwards yields little-endian;
            // e.g. 0x0102030405060708 becomes "0807060504030201", always 16 hex digits.
            ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
            buffer.putLong(fileTime);
            byte[] bytes = buffer.array();
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            // little-endian byte order
            for (int i = bytes.length - 1; i >= 0; i--) {
                int value = Byte.toUnsignedInt(bytes[i]);
                builder.append(String.format(BYTE_HEX_FORMAT, value));
            }
            return builder.toString();
        }

        @NotNull
        Instant toInstant() {
            // Inverse of the Instant constructor: 10,000,005 gives 1601 epoch + 1 second and 100 *
            // 5 = 500 nanoseconds.
            long seconds = EPOCH_START_IN_SECONDS + fileTime / UNITS_IN_SECOND;
            long nanoseconds = NANOSECONDS_IN_UNIT * (fileTime % UNITS_IN_SECOND);
            return Instant.ofEpochSecond(seconds, nanoseconds);
        }
    }
}
