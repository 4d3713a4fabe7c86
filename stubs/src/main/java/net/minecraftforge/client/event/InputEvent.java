// Stand-in for Forge 47's net.minecraftforge.client.event.InputEvent (host, not served here): a key press or release.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    public static class Key extends InputEvent {
        private final int key;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }
    }
}
