// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping (host, not served here): a named key that counts presses until they are consumed.
package net.minecraft.client;

public class KeyMapping {
    public final String name;
    public final int key;
    public final String category;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** Called by the host when the player presses the key. */
    public void press() {
        clickCount++;
    }

    /** Takes one pending press, if any. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        return keyCode == key;
    }
}
