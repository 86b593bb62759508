package dev.welratro.base.mixin;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.dialog.DialogConnectionAccess;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.network.chat.ClickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Client access to an open dialog screen: its connection and its exit action with the current values. */
@Mixin(value = DialogScreen.class, remap = false)
public interface DialogScreenAccess {
    @Accessor("connection")
    DialogConnectionAccess welratro$connection();

    @Accessor("closeAction")
    Supplier<Optional<ClickEvent>> welratro$closeAction();
}
