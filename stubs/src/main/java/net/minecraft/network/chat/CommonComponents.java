// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.CommonComponents (host, not served here): shared on/off texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component f_130653_ = Component.m_237115_("options.on");
    public static final Component f_130654_ = Component.m_237115_("options.off");

    private CommonComponents() {
    }
}
