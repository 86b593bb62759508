// Stand-in for Minecraft's multi-action dialog: a list of buttons plus an exit button.
package net.minecraft.server.dialog;

import java.util.List;
import java.util.Optional;

public record MultiActionDialog(CommonDialogData common, List<ActionButton> actions, Optional<ActionButton> exitAction)
        implements Dialog {
    public MultiActionDialog {
        actions = List.copyOf(actions);
    }
}
