/*
 * Caches one Logger per name in a shared concurrent map and prints timestamped lines tagged with
 * that name. The no-argument getInstance names the logger after the current module, so
 * CurrentModuleUtils.setCurrentModule must be called before it.
 */
package com.fenvetro.jnlp.utils;

import com.fenvetro.jnlp.CurrentModuleUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes to System.out, which install4j's launchers send to their log file.
 */
public final class Logger {
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();
    private final String name;

    private Logger(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public static Logger getInstance(@NotNull String name) {
        // computeIfAbsent gives every caller of the same name one instance, even across threads.
        return LOGGERS.computeIfAbsent(name, Logger::new);
    }

    /**
     * The logger of the current module.
     */
    @NotNull
    public static Logger getInstance() {
        // JREUPDATER becomes the name "jreupdater"; Locale.ROOT keeps the lower-casing independent
        // of the default locale. A null current module fails here.
        return getInstance(CurrentModuleUtils.getCurrentModule().name().toLowerCase(Locale.ROOT));
    }

    public void out(@NotNull String message) {
        out(message, null);
    }

    /**
     * Synchronized per instance, so the line and stack trace of one call stay together for that
     * logger; two loggers can still interleave. An example line is: <timestamp> [jreupdater]
     * LauncherUpdater: launcher updated.
     */
    public synchronized void out(@Nullable String message, @Nullable Throwable error) {
        System.out.println(LocalDateTime.now() + " [" + name + "] " + message);
        if (error != null) {
            error.printStackTrace(System.out);
        }
    }
}
