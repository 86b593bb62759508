// Stand-in for Minecraft's client: the screen in the Gui, the font, the connection to the server and the client tick.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    private ClientPacketListener connection;

    protected Minecraft() {}

    /** The one client, made on first use. */
    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** The client tick: ticks the open screen. */
    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
    }

    public void setScreen(Screen screen) { gui.setScreen(screen); }

    /** Host set-up: the client end of the connection to the integrated server. */
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
}
