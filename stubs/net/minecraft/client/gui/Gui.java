// Stand-in for Minecraft's Gui: the open screen, the chat lines and the action-bar line the player received.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    /** The gui-scaled size of the default 854x480 window at gui scale 2. */
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private final Minecraft minecraft;
    private final List<String> chat = new ArrayList<>();
    private String overlay = "";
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
        chat.add(message.getString());
        listener.accept(message.getString());
    }

    public void setOverlayMessage(Component message) {
        overlay = message.getString();
        listener.accept("[action bar] " + overlay);
    }

    public List<String> chatLines() { return Collections.unmodifiableList(chat); }

    public String overlayMessage() { return overlay; }

    /** Host set-up: receives each chat line, and each action-bar line prefixed with "[action bar] ". */
    public void setListener(Consumer<String> listener) { this.listener = listener; }
}
