// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component (host, not served here): literal/translatable text.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.util.FormattedCharSequence;

/**
 * Builds literal and translatable texts as MutableComponent and writes them in Minecraft's JSON
 * chat form, with the style's colour and formats merged into each object and siblings nested under
 * extra.
 */
public interface Component {
    /** Plain text: literal text, or the key of a translatable one (no language is loaded), then the siblings. */
    String getString();

    MutableComponent m_6881_();

    FormattedCharSequence m_7532_();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args.clone());
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    class Serializer {
        private Serializer() {
        }

        /** JSON text form: {"text":..} or {"translate":..,"with":[..]}, formats, "extra" siblings. */
        public static String m_130703_(Component component) {
            return json(component).toString();
        }

        private static JsonObject json(Component component) {
            JsonObject o = new JsonObject();
            // Any other Component is written as its plain string under text, whereas Minecraft's
            // serializer writes each kind of content, such as score, selector, keybind or nbt,
            // under its own keys.
            if (!(component instanceof MutableComponent c)) {
                o.addProperty("text", component.getString());
                return o;
            }
            if (c.key == null) {
                o.addProperty("text", c.text);
            } else {
                o.addProperty("translate", c.key);
                if (c.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : c.args) {
                        if (arg instanceof Component a) with.add(json(a));
                        else with.add(String.valueOf(arg));
                    }
                    o.add("with", with);
                }
            }
            c.style.writeJson(o);
            if (!c.siblings.isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s : c.siblings) extra.add(json(s));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
