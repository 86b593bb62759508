// Stand-in for Minecraft's Gui: the open screen; passes on the chat and action-bar lines the player receives.
package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    /** The gui-scaled size of the default 854x480 window at gui scale 2. */
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private final Minecraft minecraft;
    private Consumer<String> listener = line -> { };
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    /** The open screen, or null. */
    public Screen screen() { return screen; }

    /** Opens the screen (sized to the window) in place of the current one; null closes it. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(minecraft, WIDTH, HEIGHT);
    }

    public void addChatMessage(Component message) {
        listener.accept(message.getString());
    }

    public void setOverlayMessage(Component message) {
        listener.accept("[action bar] " + message.getString());
    }

    /** Host set-up: receives each chat line, and each action-bar line prefixed with "[action bar] ". */
    public void setListener(Consumer<String> listener) { this.listener = listener; }
}
