/*
 * Word size of the JRE or of the OS, as Platform reports it.
 */
package com.fenvetro.jnlp.platform;

public enum PlatformBitness {
    X32,
    X64
}
