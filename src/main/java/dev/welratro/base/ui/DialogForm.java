package dev.welratro.base.ui;

import dev.welratro.base.domain.GameClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.CommonButtonData;
import net.minecraft.server.dialog.CommonDialogData;
import net.minecraft.server.dialog.Input;
import net.minecraft.server.dialog.MultiActionDialog;
import net.minecraft.server.dialog.action.CustomAll;
import net.minecraft.server.dialog.body.DialogBody;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.dialog.input.SingleOptionInput;
import net.minecraft.server.dialog.input.TextInput;
import net.minecraft.server.level.ServerPlayer;

/**
 * A dialog menu of inputs and buttons that keeps its server-side callbacks. Every button, named
 * action and the exit action send {@code <namespace>:<path>} with every input value and the
 * form's nonce (a string tag) as payload; the exit action's payload also holds the client data.
 */
public final class DialogForm {
    /** Reserved path of the exit action; it runs the {@code onClose} given to {@link #open}. */
    public static final String CLOSE = "close";
    /** Reserved path the client sends with the values when a field of an {@link #onChange} form changes. */
    public static final String AUTOSAVE = "autosave";
    /** Reserved path the client sends with the values when the server clears the open dialog. */
    public static final String INTERRUPTED_SAVE = "interrupted_save";
    private static final String NONCE = "nonce";
    private static final String ERROR = "welratro_error";
    private static final String AUTOSAVES = "welratro_autosave";
    private static final int WIDTH = 340;
    private static final Pattern TIME = Pattern.compile("(\\d{1,2})(?::(\\d{2}))?");
    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d{1,18}");

    /** One input; options is null for a text field. */
    private record Field(String label, Map<String, Component> options, int maxLength, String value) {
        Field with(String newValue) {
            return new Field(label, options, Math.max(maxLength, newValue.length()), newValue);
        }
    }

    private final String namespace;
    private final Function<String, String> help;
    private final String title;
    private final String description;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final List<DialogBody> body = new ArrayList<>();
    /** Button path to label, in display order. */
    private final Map<String, String> buttons = new LinkedHashMap<>();
    private final Map<String, Consumer<CompoundTag>> actions = new LinkedHashMap<>();
    private final CompoundTag clientData = new CompoundTag();
    private Consumer<CompoundTag> onChange;
    private String error;
    private String exitLabel = "Close";
    private UUID nonce = UUID.randomUUID();

    /** {@code help} maps a button label to its tooltip, or null for none. */
    public DialogForm(String namespace, Function<String, String> help, String title, String description) {
        this.namespace = namespace;
        this.help = help;
        this.title = title;
        this.description = description;
    }

    /** A one-line text field; a longer initial text widens the limit so it is not cut. */
    public DialogForm text(String key, String label, String initial, int maxLength) {
        String value = initial == null ? "" : initial;
        fields.put(key, new Field(label, null, Math.max(maxLength, value.length()), value));
        return this;
    }

    /** A choice of options (key to label, in order); an unknown initial key selects the first option. */
    public DialogForm choice(String key, String label, Map<String, String> options, String initialKey) {
        Map<String, Component> labels = new LinkedHashMap<>();
        options.forEach((option, text) -> labels.put(option, Component.literal(text)));
        return choiceLabels(key, label, labels, initialKey);
    }

    public DialogForm choiceLabels(String key, String label, Map<String, Component> options, String initialKey) {
        if (options.isEmpty()) throw new IllegalArgumentException("The choice '" + label + "' has no options.");
        Map<String, Component> copy = Collections.unmodifiableMap(new LinkedHashMap<>(options));
        fields.put(key, new Field(label, copy, 0, copy.containsKey(initialKey) ? initialKey : copy.keySet().iterator().next()));
        return this;
    }

    /** A time of day as an HH:MM text field; read it back with {@link #minute}. */
    public DialogForm time(String key, String label, int minuteOfDay) {
        return text(key, label + " (HH:MM)", GameClock.format(minuteOfDay), 5);
    }

    /** Saves the fields whenever they change (the client sends {@link #AUTOSAVE}) and before every action. */
    public DialogForm onChange(Consumer<CompoundTag> save) {
        onChange = save;
        // The server saved the values before running this, so they become the form's own.
        actions.put(AUTOSAVE, this::retainValues);
        return this;
    }

    public void button(String label, Consumer<CompoundTag> action) {
        String path = "button_" + buttons.size();
        register(path, action);
        buttons.put(path, label);
    }

    /** An action without a button, sent by a client screen under {@code <namespace>:<path>}. */
    public void action(String path, Consumer<CompoundTag> action) {
        if (path.equals(CLOSE) || path.equals(AUTOSAVE) || path.equals(INTERRUPTED_SAVE) || path.startsWith("button_")) {
            throw new IllegalArgumentException("Reserved action path: " + path);
        }
        register(path, action);
    }

    /** Data for a client screen, sent in the exit action's payload under {@code key}. */
    public void clientData(String key, CompoundTag data) {
        clientData.put(key, data.copy());
    }

    public void body(DialogBody element) {
        body.add(element);
    }

    /** Shows the message below the description and sends it as {@code welratro_error} in the exit payload. */
    public DialogForm error(String message) {
        error = message;
        return this;
    }

    /** Makes the submitted values the initial ones, so a reopened form shows what was entered. */
    public DialogForm retainValues(CompoundTag submitted) {
        fields.replaceAll((key, field) -> {
            if (!submitted.contains(key)) return field;
            String value = string(submitted, key);
            return field.options() == null || field.options().containsKey(value)
                    ? field.with(value) : field;
        });
        return this;
    }

    public void exitLabel(String label) {
        exitLabel = label;
    }

    /** Sends the dialog with a fresh nonce; closing it runs {@code onClose}. */
    public void open(ServerPlayer player, Runnable onClose) {
        nonce = UUID.randomUUID();
        actions.put(CLOSE, values -> onClose.run());
        List<DialogBody> shown = new ArrayList<>();
        shown.add(new PlainMessage(Component.literal(description), WIDTH));
        if (error != null) shown.add(new PlainMessage(Component.literal(error), WIDTH));
        shown.addAll(body);
        List<Input> inputs = new ArrayList<>();
        fields.forEach((key, field) -> inputs.add(new Input(key, field.options() == null
                ? new TextInput(Component.literal(field.label()), field.value(), field.maxLength())
                : new SingleOptionInput(Component.literal(field.label()), field.options().entrySet().stream()
                        .map(option -> new SingleOptionInput.Entry(option.getKey(), Optional.of(option.getValue()),
                                option.getKey().equals(field.value())))
                        .toList()))));
        CompoundTag clickPayload = new CompoundTag();
        clickPayload.putString(NONCE, nonce.toString());
        List<ActionButton> shownButtons = new ArrayList<>();
        buttons.forEach((path, label) -> shownButtons.add(button(label, path, clickPayload)));
        CompoundTag exitPayload = clientData.copy();
        exitPayload.putString(NONCE, nonce.toString());
        if (error != null) exitPayload.putString(ERROR, error);
        if (onChange != null) exitPayload.putString(AUTOSAVES, "true");
        player.openDialog(Holder.direct(new MultiActionDialog(
                new CommonDialogData(Component.literal(title), shown, inputs),
                shownButtons, Optional.of(button(exitLabel, CLOSE, exitPayload)))));
    }

    private ActionButton button(String label, String path, CompoundTag payload) {
        return new ActionButton(
                new CommonButtonData(Component.literal(label), Optional.ofNullable(help.apply(label)).map(Component::literal)),
                Optional.of(new CustomAll(Identifier.fromNamespaceAndPath(namespace, path), Optional.of(payload))));
    }

    /** The nonce of the last {@link #open}; clicks carry it as a string. */
    public UUID nonce() {
        return nonce;
    }

    /** Action path to callback: the buttons, named actions, {@link #CLOSE} once opened and {@link #AUTOSAVE} with onChange. */
    public Map<String, Consumer<CompoundTag>> actions() {
        return Collections.unmodifiableMap(actions);
    }

    /**
     * Runs the {@link #onChange} save when a submitted value differs from the form's own, then keeps
     * the saved values; unchanged fields (or no onChange) save nothing.
     */
    public void saveChanges(CompoundTag submitted) {
        if (onChange == null || fields.entrySet().stream().noneMatch(e -> submitted.contains(e.getKey())
                && !string(submitted, e.getKey()).equals(e.getValue().value()))) return;
        onChange.accept(submitted);
        retainValues(submitted);
    }

    private void register(String path, Consumer<CompoundTag> action) {
        if (actions.putIfAbsent(path, action) != null) throw new IllegalArgumentException("Action path in use: " + path);
    }

    /**
     * On the client: the action a form's open dialog sends under a reserved path, made from its
     * exit action (same namespace and payload). Empty for dialogs that are not forms, and for
     * {@link #AUTOSAVE} when the form does not save on change.
     */
    public static Optional<ClickEvent.Custom> clientAction(Optional<ClickEvent> exit, String path) {
        if (!(exit.orElse(null) instanceof ClickEvent.Custom custom) || !custom.id().getPath().equals(CLOSE)
                || !(custom.payload().orElse(null) instanceof CompoundTag payload) || payload.getString(NONCE).isEmpty()
                || (path.equals(AUTOSAVE) && payload.getString(AUTOSAVES).isEmpty())) {
            return Optional.empty();
        }
        return Optional.of(new ClickEvent.Custom(Identifier.fromNamespaceAndPath(custom.id().getNamespace(), path),
                custom.payload()));
    }

    /** The value as text: "" when missing; numbers as their decimal text. */
    public static String string(CompoundTag tag, String key) {
        return tag.getString(key).or(() -> tag.getLong(key).map(String::valueOf)).orElse("");
    }

    /** A time field's value as minute of the day (0..1439); accepts H, HH, H:MM and HH:MM. */
    public static int minute(CompoundTag tag, String key) {
        String text = string(tag, key).trim();
        Matcher time = TIME.matcher(text);
        if (time.matches()) {
            int hours = Integer.parseInt(time.group(1));
            int minutes = time.group(2) == null ? 0 : Integer.parseInt(time.group(2));
            if (hours < 24 && minutes < 60) return hours * 60 + minutes;
        }
        throw new IllegalArgumentException("Enter the time as HH:MM between 00:00 and 23:59, not '" + text + "'.");
    }

    /** A whole number from {@code min} to {@code max}, sent as text or as a number tag. */
    public static int number(CompoundTag tag, String key, int min, int max) {
        String text = string(tag, key).trim();
        if (NUMBER.matcher(text).matches()) {
            long value = Long.parseLong(text);
            if (value >= min && value <= max) return (int) value;
        }
        throw new IllegalArgumentException("Enter a whole number from " + min + " to " + max + ", not '" + text + "'.");
    }
}
