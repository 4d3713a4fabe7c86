// Stand-in for Minecraft 1.20.1's net.minecraft.Util (host, not served here): platform helpers; opening a file or link is only logged.
package net.minecraft;

import java.io.File;
import java.net.URI;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Util {
    private static final Logger LOGGER = LoggerFactory.getLogger(Util.class);

    private Util() {
    }

    public static OS m_137581_() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("solaris") || name.contains("sunos")) return OS.SOLARIS;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /**
         * Minecraft's own OS.openFile and openUri start a platform program on the target instead
         * of logging it.
         */
        public void m_137644_(File file) {
            LOGGER.info("Open file: {}", file);
        }

        public void m_137648_(URI uri) {
            LOGGER.info("Open URI: {}", uri);
        }
    }
}
