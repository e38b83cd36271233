/*
 * Locates the bundled JRE as the folder named jre under the application root, which Platform
 * passes to FileReplacer as its second argument.
 */
package com.fenvetro.jnlp.platform.command;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * Where the installation keeps its bundled JRE.
 */
public class CommandHelper {
    @NotNull
    public String getJreFolderName() {
        return "jre";
    }

    @NotNull
    public File getBundledJreRoot() {
        return new File(PlatformAppInfo.getApplicationRoot(), getJreFolderName());
    }
}
