// Stand-in for Minecraft's KeyEvent: a key pressed, by its GLFW key code.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int ESCAPE = 256;
    public static final int ENTER = 257;
    public static final int SPACE = 32;
}
