// Stand-in for Minecraft's server-defined dialog: what a client screen shows and which actions its buttons send.
package net.minecraft.server.dialog;

import java.util.List;
import java.util.Optional;

public interface Dialog {
    CommonDialogData common();

    /** The buttons in display order. */
    List<ActionButton> actions();

    /** The button run when the dialog is closed (Escape or the exit button). */
    Optional<ActionButton> exitAction();
}
