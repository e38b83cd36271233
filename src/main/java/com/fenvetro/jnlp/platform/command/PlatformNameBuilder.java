/*
 * Joins the OS short name, the architecture and the lower-cased bitness with underscores; for
 * example, WINDOWS, "amd64" and X64 give win_amd64_x64.
 */
package com.fenvetro.jnlp.platform.command;

import com.fenvetro.jnlp.platform.PlatformBitness;
import com.fenvetro.jnlp.utils.OsType;
import org.jetbrains.annotations.NotNull;

import java.util.Locale;

/**
 * Builds a platform name such as mac_aarch64_x64.
 */
public final class PlatformNameBuilder {
    private OsType os;
    private String arch;
    private PlatformBitness bitness;

    private PlatformNameBuilder() {
    }

    @NotNull
    public static PlatformNameBuilder create() {
        return new PlatformNameBuilder();
    }

    @NotNull
    public PlatformNameBuilder os(@NotNull OsType os) {
        this.os = os;
        return this;
    }

    @NotNull
    public PlatformNameBuilder arch(@NotNull String arch) {
        this.arch = arch;
        return this;
    }

    @NotNull
    public PlatformNameBuilder bitness(@NotNull PlatformBitness bitness) {
        this.bitness = bitness;
        return this;
    }

    /**
     * os and bitness must be set before build, since build calls methods on them; each call reads
     * the current values, so the builder can be reused after a setter changes one.
     */
    @NotNull
    public String build() {
        return os.getShortOsName() + "_" + arch + "_" + bitness.name().toLowerCase(Locale.ROOT);
    }
}
