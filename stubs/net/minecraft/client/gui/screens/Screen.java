// Stand-in for Minecraft's Screen (the game is not served here): a plain screen the client can open and close.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected Minecraft f_96541_;
    public int f_96543_, f_96544_;

    protected Screen(Component title) {}

    /** Called by the client when it opens this screen at that size. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        // Unlike Minecraft's, no init() hook runs here.
        f_96541_ = minecraft;
        f_96543_ = width;
        f_96544_ = height;
    }

    public boolean m_7043_() { return true; }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }
}
