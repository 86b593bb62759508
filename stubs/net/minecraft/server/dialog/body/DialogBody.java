// Stand-in for Minecraft's dialog body element: something shown between the title and the inputs.
package net.minecraft.server.dialog.body;

public interface DialogBody {}
