// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft (host, not served here): the client singleton holding the open screen, player, level and GUI services.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    /** The host sets player, level and hit result when a world is joined. */
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public HitResult f_91077_;
    public final Options f_91066_ = new Options();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final File f_91069_;
    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final LanguageManager languageManager = new LanguageManager();
    private final ClientPacketListener connection = new ClientPacketListener();

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    /** The running client; one is made on first use, rooted at the working directory. */
    public static Minecraft m_91087_() {
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    /** The old screen is told it was removed; the new one is initialised at the window's GUI size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null && f_91080_ != screen) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public Window m_91268_() {
        return window;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    /** Connected only while a player is present. */
    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : connection;
    }
}
