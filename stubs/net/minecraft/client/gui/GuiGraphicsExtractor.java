// Stand-in for Minecraft's GuiGraphicsExtractor: records the texts and tooltip a screen draws, so the host can print them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    public record Text(int x, int y, String text) { }

    private final List<Text> texts = new ArrayList<>();
    private Component tooltip;

    /** Rectangles are not recorded: the host prints text only. */
    public void fill(int x0, int y0, int x1, int y1, int argb) { }

    public void text(Font font, String text, int x, int y, int argb) { texts.add(new Text(x, y, text)); }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        centeredText(font, text.getString(), centerX, y, argb);
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int argb) {
        for (String line : font.split(text.getString(), width)) {
            text(font, line, x, y, argb);
            y += font.lineHeight;
        }
    }

    public void setTooltipForNextFrame(Component text, int mouseX, int mouseY) { tooltip = text; }

    /** The texts in drawing order. */
    public List<Text> texts() { return Collections.unmodifiableList(texts); }

    /** The tooltip shown this frame, or null. */
    public Component tooltip() { return tooltip; }
}
