package com.fenvetro.jnlp.settings;

/**
 * The application's modules. The logger of a module is named by its lower-case name.
 */
public enum UIModule {
    /**
     * Its lower-case name, jreupdater, names its logger.
     */
    JREUPDATER
}
