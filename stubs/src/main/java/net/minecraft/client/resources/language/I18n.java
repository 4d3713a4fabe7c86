// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.language.I18n (host, not served here): no language is loaded, so keys stand for themselves.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

public final class I18n {
    private I18n() {
    }

    /** The key used as its own format string with the arguments; a bad format gives the bare key. */
    public static String m_118938_(String key, Object... args) {
        try {
            return String.format(key, args);
        } catch (IllegalFormatException e) {
            return key;
        }
    }

    /** No language is loaded, so no key has a translation. */
    public static boolean m_118936_(String key) {
        return false;
    }
}
