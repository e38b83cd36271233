package com.fenvetro.jnlp.platform;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public final class PlatformAppInfo {
    private PlatformAppInfo() {
    }

    /**
     * The folder that install4j's launchers name in install4j.appDir, else the working directory.
     */
    @NotNull
    public static File getApplicationRoot() {
        // Made absolute so a relative property value still names one fixed folder.
        return new File(System.getProperty("install4j.appDir", System.getProperty("user.dir"))).getAbsoluteFile();
    }
}
