// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.language.LanguageManager (host, not served here): the selected language code, settable by the host.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String selected = "en_us";

    public String m_264236_() {
        return selected;
    }
}
