/*
 * Operating systems that Platform tells apart, each with the short name that begins platform names
 * such as win_amd64_x64.
 */
package com.fenvetro.jnlp.utils;

import org.jetbrains.annotations.NotNull;

public enum OsType {
    WINDOWS("win"),
    MAC("mac"),
    LINUX("linux");

    private final String shortOsName;

    OsType(@NotNull String shortOsName) {
        this.shortOsName = shortOsName;
    }

    @NotNull
    public String getShortOsName() {
        return shortOsName;
    }
}
