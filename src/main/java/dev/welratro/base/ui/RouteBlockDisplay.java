package dev.welratro.base.ui;

import dev.welratro.base.domain.PathPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

/**
 * The floor-block rules of one route draft while blocks are picked: a window of the rule list
 * around the focused block in the action bar, resent when it changes and every
 * {@value #RESEND} ticks so it stays visible.
 */
public final class RouteBlockDisplay {
    private static final int WINDOW = 5;
    private static final int RESEND = 40;
    private String focus;
    private String lastText;
    private long lastSent;

    /** Puts the rule list, centred on the focused block, in the player's action bar. */
    public void show(ServerPlayer player, Map<String, PathPreference> blocks, boolean onlyListed) {
        List<String> ids = new ArrayList<>(blocks.keySet());
        int index = Math.max(0, ids.indexOf(focus));
        int from = Math.max(0, Math.min(index - WINDOW / 2, ids.size() - WINDOW));
        List<String> parts = new ArrayList<>();
        if (from > 0) parts.add("\u2026");
        for (String id : ids.subList(from, Math.min(ids.size(), from + WINDOW))) {
            String rule = name(id).getString() + ": " + blocks.get(id).label();
            parts.add(id.equals(focus) ? "[" + rule + "]" : rule);
        }
        if (from + WINDOW < ids.size()) parts.add("\u2026");
        if (ids.isEmpty()) parts.add("No block rules yet: click a floor block");
        parts.add("Other floors: " + (onlyListed ? "Not allowed" : "Allowed"));
        String text = String.join(" \u00b7 ", parts);
        long now = player.level().getGameTime();
        if (text.equals(lastText) && now - lastSent < RESEND && now >= lastSent) return;
        lastText = text;
        lastSent = now;
        player.sendSystemMessage(Component.literal(text), true);
    }

    /** Centres the list on this block from now on. */
    public void focus(String blockId, Map<String, PathPreference> blocks) {
        if (blocks.containsKey(blockId)) focus = blockId;
    }

    /** Adds the rules, one "Block: Rule" line each, to the form's body. */
    public static void appendList(DialogForm form, Map<String, PathPreference> blocks) {
        List<String> lines = new ArrayList<>();
        blocks.forEach((id, rule) -> lines.add(name(id).getString() + ": " + rule.label()));
        form.body(new PlainMessage(Component.literal(lines.isEmpty() ? "No block rules yet." : String.join("\n", lines)), 340));
    }

    /** The block's name, or the id itself when no such block is registered. */
    public static Component name(String blockId) {
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(blockId))
                .<Component>map(Block::getName)
                .orElseGet(() -> Component.literal(blockId));
    }

    /** Tells the player in chat which rule the click added or changed. */
    public static void confirm(ServerPlayer player, String blockId, PathPreference previous, PathPreference now) {
        String block = name(blockId).getString();
        String text = previous == null ? "Added " + block + ": " + now.label() + "."
                : previous == now ? block + " is already " + now.label() + "."
                : "Changed " + block + ": " + previous.label() + " \u2192 " + now.label() + ".";
        player.sendSystemMessage(Component.literal(text));
    }
}
