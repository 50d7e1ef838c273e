/**
 * Stand-in for the class the Cipher.so Gradle plugin generates from the project's secret key (the
 * plugin can't run here and the key isn't in the project): only the members this app calls.
 */
package net.idik.lib.cipher.so;

public final class CipherClient {
    private CipherClient() {
    }

    /** The setting cipher.key (System property), or "" when it is not set. */
    public static String key() {
        return System.getProperty("cipher.key", "");
    }
}
