/*
 * Collects the key, value name, data type and data of one registry value and lays them out as the
 * argument array of a reg.exe add call, ready for a ProcessBuilder or
 * CommandUtils.executeAndWaitProcess. The data type stays REG_SZ unless withDataType changes it.
 */
package com.fenvetro.jnlp.platform.impl.windows;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a reg.exe add command.
 */
public final class WindowsRegistryCommandBuilder {
    /**
     * Full path of reg.exe; it becomes the first element of the command.
     */
    private final String regPath;
    private String key;
    private String name;
    private String dataType = "REG_SZ";
    private String value;

    private WindowsRegistryCommandBuilder(@NotNull String regPath) {
        this.regPath = regPath;
    }

    @NotNull
    public static WindowsRegistryCommandBuilder add(@NotNull String regPath) {
        return new WindowsRegistryCommandBuilder(regPath);
    }

    @NotNull
    public WindowsRegistryCommandBuilder withKey(@NotNull String key) {
        this.key = key;
        return this;
    }

    @NotNull
    public WindowsRegistryCommandBuilder withName(@NotNull String name) {
        this.name = name;
        return this;
    }

    @NotNull
    public WindowsRegistryCommandBuilder withDataType(@NotNull String dataType) {
        this.dataType = dataType;
        return this;
    }

    @NotNull
    public WindowsRegistryCommandBuilder withValue(@NotNull String value) {
        this.value = value;
        return this;
    }

    @NotNull
    public String[] buildAsArray() {
        // The order is fixed: key, then /v name, /t type and /d data, and /f makes reg.exe
        // overwrite an existing value without asking. Each part is one array element, so spaces in
        // the key or data need no quoting.
        return new String[]{regPath, "add", key, "/v", name, "/t", dataType, "/d", value, "/f"};
    }
}
