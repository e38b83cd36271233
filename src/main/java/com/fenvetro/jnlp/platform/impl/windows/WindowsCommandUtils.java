package com.fenvetro.jnlp.platform.impl.windows;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformBitness;
import org.jetbrains.annotations.NotNull;

public final class WindowsCommandUtils {
    private WindowsCommandUtils() {
    }

    /**
     * A 32-bit JRE on 64-bit Windows reaches the 64-bit reg.exe through Sysnative.
     */
    @NotNull
    public static String getRegPath(boolean x64Os) {
        // WOW64 redirects a 32-bit process from System32 to the 32-bit folder. Sysnative reaches
        // the real System32.
        boolean redirected = x64Os && Platform.getInstance().getJREBitness() == PlatformBitness.X32;
        return System.getenv("SystemRoot") + (redirected ? "\\Sysnative" : "\\System32") + "\\reg.exe";
    }
}
