// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window (host, not served here): only the GUI-scaled size, which the host may set.
package com.mojang.blaze3d.platform;

public final class Window {
    public int guiScaledWidth = 854;
    public int guiScaledHeight = 480;

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }
}
