// Stand-in for Minecraft's plain-message body element: a text wrapped to a width.
package net.minecraft.server.dialog.body;

import net.minecraft.network.chat.Component;

public record PlainMessage(Component contents, int width) implements DialogBody {}
