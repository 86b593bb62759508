// Stand-in for Minecraft's dialog screen: shows a server dialog, keeps its input values and sends its button actions.
package net.minecraft.client.gui.screens.dialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.Input;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.dialog.input.SingleOptionInput;

public class DialogScreen extends Screen {
    /** One input as shown: kind is "text" or "choice"; options map ids to labels in order. */
    public record Field(String key, String kind, String label, String value, Map<String, String> options) {}

    /** One button as shown; the exit button comes last. Tooltip is "" when there is none. */
    public record ButtonView(String label, String tooltip) {}

    private final Dialog dialog;
    private final DialogConnectionAccess connection;
    private final Map<String, String> values = new LinkedHashMap<>();
    /** The exit action built from the values the inputs hold when it is asked for. */
    private final Supplier<Optional<ClickEvent>> closeAction;

    public DialogScreen(Dialog dialog, DialogConnectionAccess connection) {
        super(dialog.common().title());
        this.dialog = dialog;
        this.connection = connection;
        dialog.common().inputs().forEach(input -> values.put(input.key(), input.control().initialValue()));
        this.closeAction = () -> dialog.exitAction().flatMap(ActionButton::action)
                .flatMap(action -> action.createAction(values));
    }

    /** The text of the body elements in order. */
    public List<String> body() {
        return dialog.common().body().stream()
                .map(element -> element instanceof PlainMessage message ? message.contents().getString() : element.toString())
                .toList();
    }

    public List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (Input input : dialog.common().inputs()) {
            Map<String, String> options = new LinkedHashMap<>();
            if (input.control() instanceof SingleOptionInput choice) {
                choice.entries().forEach(entry -> options.put(entry.id(), entry.displayOrDefault().getString()));
            }
            fields.add(new Field(input.key(), options.isEmpty() ? "text" : "choice",
                    input.control().label().getString(), values.get(input.key()), options));
        }
        return fields;
    }

    public List<ButtonView> buttons() {
        List<ButtonView> buttons = new ArrayList<>();
        dialog.actions().forEach(button -> buttons.add(view(button)));
        dialog.exitAction().ifPresent(button -> buttons.add(view(button)));
        return buttons;
    }

    /** Changes one input's value as the player would; a value the input does not offer throws. */
    public void setValue(String key, String value) {
        Input input = dialog.common().inputs().stream().filter(candidate -> candidate.key().equals(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("The dialog has no field " + key));
        if (!input.control().accepts(value)) throw new IllegalArgumentException("Not a value for " + key + ": " + value);
        if (!value.equals(values.get(key))) valueChanged(key, value);
    }

    /** Stores a value that differs from the current one (the library's client glue autosaves here). */
    protected void valueChanged(String key, String value) {
        values.put(key, value);
    }

    /** Presses a button by its index in {@link #buttons()}: the dialog closes and the action is sent. */
    public void click(int index) {
        if (index == dialog.actions().size() && dialog.exitAction().isPresent()) {
            onClose();
            return;
        }
        Optional<ClickEvent> event = dialog.actions().get(index).action().flatMap(action -> action.createAction(values));
        minecraft.gui.setScreen(null);
        event.ifPresent(this::send);
    }

    /** Closes the dialog and sends its exit action. */
    @Override
    public void onClose() {
        Optional<ClickEvent> event = closeAction.get();
        minecraft.gui.setScreen(null);
        event.ifPresent(this::send);
    }

    private void send(ClickEvent event) {
        if (event instanceof ClickEvent.Custom custom) connection.sendCustomAction(custom.id(), custom.payload());
    }

    private static ButtonView view(ActionButton button) {
        return new ButtonView(button.button().label().getString(),
                button.button().tooltip().map(Component::getString).orElse(""));
    }
}
