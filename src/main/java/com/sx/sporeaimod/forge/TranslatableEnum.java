/*
 * Implemented by enum types so each constant supplies the Component shown for it instead of its
 * raw name.
 */
package com.sx.sporeaimod.forge;

import net.minecraft.network.chat.Component;

/**
 * 配置界面里用翻译名显示的枚举值。
 */
public interface TranslatableEnum {
    Component getTranslatedName();
}
