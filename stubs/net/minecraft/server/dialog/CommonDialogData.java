// Stand-in for Minecraft's common dialog data: title, body elements and inputs.
package net.minecraft.server.dialog;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.dialog.body.DialogBody;

public record CommonDialogData(Component title, List<DialogBody> body, List<Input> inputs) {
    public CommonDialogData {
        body = List.copyOf(body);
        inputs = List.copyOf(inputs);
    }
}
