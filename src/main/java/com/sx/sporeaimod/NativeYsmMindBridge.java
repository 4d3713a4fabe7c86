package com.sx.sporeaimod;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

/**
 * 与 Yes Steve Model 的桥接。YSM 是可选依赖：没装时预览只报告缺失；
 * 这个构建也不含 YSM 的绑定，装了 YSM 时预览报告不受支持，不画任何东西。
 */
public final class NativeYsmMindBridge {
    public static final String MOD_ID = "yes_steve_model";

    private NativeYsmMindBridge() {
    }

    public static boolean available() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /** One preview model for the appearance screen; close releases it. */
    public static final class Preview {
        /** Draws the model and returns "" when it did, otherwise the line to show instead. */
        public String render(GuiGraphics graphics, String model, int x, int y, float scale, float yaw) {
            return Component.m_237115_(available() ? "spore_ai.appearance.preview_unsupported"
                    : "spore_ai.appearance.ysm_missing").getString();
        }

        public void close() {
        }
    }
}
