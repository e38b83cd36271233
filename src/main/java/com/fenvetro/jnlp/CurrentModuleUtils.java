/*
 * Holds, for the whole process, the module that Logger's no-argument getInstance names its logger
 * after; it is null until setCurrentModule runs, and the volatile field lets a value set on one
 * thread be seen by others.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.settings.UIModule;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the module that this process runs.
 */
public final class CurrentModuleUtils {
    private static volatile UIModule currentModule;

    private CurrentModuleUtils() {
    }

    public static void setCurrentModule(@Nullable UIModule module) {
        currentModule = module;
    }

    @Nullable
    public static UIModule getCurrentModule() {
        return currentModule;
    }
}
