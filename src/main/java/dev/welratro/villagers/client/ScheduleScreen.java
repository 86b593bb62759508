/*
 * Swaps a dialog from this mod for a schedule editor that lists the server's appointments and
 * shows each one as a marker on a 24-hour bar. openIfRequested builds the screen from the dialog's
 * close action, and init lays out one page of row buttons. The mouse handlers share pressed,
 * dragging and dragMinute to tell a click on a row from a drag onto the bar. Every action sent
 * back carries the payload's nonce. After send sets pending, button presses, clicks and scrolls
 * are ignored for the rest of this screen's life.
 */
package dev.welratro.villagers.client;

import dev.welratro.base.domain.GameClock;
import dev.welratro.base.mixin.DialogScreenAccess;
import dev.welratro.villagers.WelraTroVillagersMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.dialog.DialogConnectionAccess;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ScheduleScreen extends Screen {
	private final DialogConnectionAccess connection;
	private final String nonce;
	/**
	 * One appointment as sent by the server: minute is a minute of the day and until is shown
	 * exactly as received.
	 */
	private record Row(String id, int minute, String until, String label) {}
	private final List<Row> rows = new ArrayList<>();
	private String notice;
	private Row selected;
	/**
	 * Row under a mouse press that is not yet released; non-null means a click or drag is in
	 * progress.
	 */
	private Row pressed;
	private int offset;
	private int pageSize;
	private int dragMinute;
	private double pressX;
	private double pressY;
	private boolean dragging;
	/**
	 * Set by send and never cleared in this class, so once an action is sent the screen accepts no
	 * further input.
	 */
	private boolean pending;
	/**
	 * Makes the centring on the selected row happen only on the first init, not on later resizes
	 * or rebuilds.
	 */
	private boolean initialized;
	private int pendingTicks;
	/**
	 * Layout in pixels: rows start at y 111 and take 36 each, and the clock bar is 12 pixels tall
	 * starting at y 65.
	 */
	private static final int LIST_TOP = 111;
	private static final int ROW_HEIGHT = 36;
	private static final int CLOCK_Y = 65;

	private ScheduleScreen(DialogScreenAccess dialog, CompoundTag payload, CompoundTag data) {
		super(Component.literal("Daily schedule"));
		this.connection = dialog.welratro$connection();
		this.nonce = payload.getStringOr("nonce", "");
		// An error from the payload wins over the data's notice, which wins over the default text.
		this.notice = payload.getStringOr("welratro_error", data.getStringOr("notice", "Changes save automatically"));
		ListTag entries = data.getListOrEmpty("entries");
		// At most 64 entries are read, and missing fields fall back to empty strings or minute 0.
		for (int i = 0; i < Math.min(64, entries.size()); i++) {
			CompoundTag entry = entries.getCompoundOrEmpty(i);
			rows.add(new Row(
				entry.getStringOr("id", ""),
				entry.getIntOr("minute", 0),
				entry.getStringOr("until", ""),
				entry.getStringOr("label", "")
			));
		}
		// Picks the row whose id matches "selected". If none matches it takes the first row, and
		// if the list is empty it takes null.
		this.selected = rows.stream()
			.filter(row -> row.id().equals(data.getStringOr("selected", "")))
			.findFirst()
			.orElse(rows.isEmpty() ? null : rows.getFirst());
	}

	public static void openIfRequested() {
		Minecraft minecraft = Minecraft.getInstance();
		if (!(minecraft.gui.screen() instanceof DialogScreenAccess dialog)) return;
		Optional<ClickEvent> action = dialog.welratro$closeAction().get();
		// Only a close action from this mod's namespace with a compound payload holding
		// "welratro_schedule" swaps in this screen.
		if (action.orElse(null) instanceof ClickEvent.Custom custom
				&& custom.id().getNamespace().equals(WelraTroVillagersMod.MOD_ID)
				&& custom.payload().orElse(null) instanceof CompoundTag payload) {
			Optional<CompoundTag> data = payload.getCompound("welratro_schedule");
			// The screen is replaced only when the payload also holds a "welratro_schedule"
			// compound.
			if (data.isPresent()) minecraft.gui.setScreen(new ScheduleScreen(dialog, payload, data.get()));
		}
	}

	@Override
	protected void init() {
		// Rows fit between the list top and a 46-pixel footer, e.g. height 240 gives (240 - 111 -
		// 46) / 36 = 2 rows. A page never holds fewer than 1 row.
		pageSize = Math.max(1, ((height - LIST_TOP) - 46) / ROW_HEIGHT);
		if (!initialized && selected != null) {
			// Centres the selected row, e.g. index 5 with a page of 2 gives offset 4, then the
			// clamp below keeps the last page full.
			offset = Math.max(0, rows.indexOf(selected) - (pageSize / 2));
			initialized = true;
		}
		offset = Math.clamp(offset, 0, Math.max(0, rows.size() - pageSize));
		// Three buttons with 16-pixel outer margins and 8-pixel gaps, e.g. width 400 gives
		// 117-pixel buttons at x 16, 141 and 266.
		int buttonWidth = (width - 48) / 3;
		button("+ Add appointment", 16, height - 28, buttonWidth, () -> send("schedule_add", null, null));
		button("Advanced settings", 24 + buttonWidth, height - 28, buttonWidth,
			() -> send("schedule_advanced", null, null));
		button("Back to villager", 32 + buttonWidth * 2, height - 28, buttonWidth,
			() -> send("schedule_back", null, null));
		if (rows.size() > pageSize) {
			button("<", width - 66, 91, 22, () -> scroll(-pageSize));
			button(">", width - 40, 91, 22, () -> scroll(pageSize));
		}
		for (int i = offset; i < Math.min(rows.size(), offset + pageSize); i++) {
			Row row = rows.get(i);
			String label = GameClock.format(row.minute()) + " - " + row.until() + "  |  " + row.label();
			Button card = button(font.plainSubstrByWidth(label, width - 62), 16,
				LIST_TOP + ((i - offset) * ROW_HEIGHT), width - 32, () -> send("schedule_edit", row, null));
			// Cards are 32 pixels tall in 36-pixel slots, leaving a 4-pixel gap between rows.
			card.setHeight(32);
			card.setTooltip(Tooltip.create(Component.literal(label
				+ "\nClick to edit. Drag onto the clock to change time.")));
		}
	}

	private Button button(String label, int x, int y, int w, Runnable action) {
		return addRenderableWidget(Button.builder(Component.literal(label), ignored -> {
			// Presses made while a request is pending are dropped.
			if (!pending) action.run();
		}).bounds(x, y, w, 20).build());
	}

	private void scroll(int amount) {
		offset = Math.clamp(offset + amount, 0, Math.max(0, rows.size() - pageSize));
		// rebuildWidgets runs init again, which recreates the row cards for the new offset.
		rebuildWidgets();
	}

	// Maps a screen x position to a minute of the day, snapped to 5-minute steps.
	private int timeAt(double x) {
		// The bar spans x 24 to width - 24, and the max guards against dividing by zero on tiny
		// widths. E.g. width 448 and x 224 give fraction 0.5, then 720 / 5 = 144 steps, which is
		// minute 720. The right edge gives 1440, which is clamped to 1439.
		double fraction = (x - 24) / Math.max(1, width - 48);
		int step = 5;
		int minute = (int) Math.round((fraction * 1440 / step)) * step;
		return Math.clamp(minute, 0, 1439);
	}

	private int timeX(int minute) {
		// Inverse of timeAt without snapping, e.g. minute 720 at width 448 gives x 24 + 200 = 224.
		return 24 + (int) Math.round((minute / 1440.0) * (width - 48));
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// While pending, every click is consumed before the widgets see it.
		if (pending) return true;
		if (event.button() == 0 && event.x() >= 16 && event.x() <= width - 16) {
			// A row hit only records the press. The edit or move is decided on release, depending
			// on whether the pointer moved.
			int index = (int) ((event.y() - LIST_TOP) / ROW_HEIGHT) + offset;
			if (event.y() >= LIST_TOP && event.y() < LIST_TOP + pageSize * ROW_HEIGHT
					&& index >= 0 && index < rows.size()) {
				selected = rows.get(index);
				pressed = selected;
				pressX = event.x();
				pressY = event.y();
				dragging = false;
				return true;
			}
			// A press on the clock band (y 59 to 83) starts a drag of the selected row at once.
			if (event.y() >= CLOCK_Y - 6 && event.y() <= CLOCK_Y + 18 && selected != null) {
				pressed = selected;
				dragging = true;
				dragMinute = timeAt(event.x());
				return true;
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		if (pressed == null) return super.mouseDragged(event, dx, dy);
		// Movement beyond 4 pixels from the press point turns a row click into a drag.
		if (Math.hypot(event.x() - pressX, event.y() - pressY) > 4) dragging = true;
		dragMinute = timeAt(event.x());
		return true;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (pressed == null) return super.mouseReleased(event);
		Row row = pressed;
		pressed = null;
		boolean moved = dragging;
		dragging = false;
		if (!moved) {
			send("schedule_edit", row, null);
		} else if (event.y() >= CLOCK_Y - 16 && event.y() <= CLOCK_Y + 28) {
			int time = timeAt(event.x());
			// Another row already at the target minute blocks the move. Dropping at the row's own
			// minute sends nothing.
			boolean occupied = rows.stream().anyMatch(other -> !other.id().equals(row.id())
				&& other.minute() == time);
			if (occupied) {
				notice = "That time is already used. Choose another time.";
			} else if (time != row.minute()) {
				send("schedule_move", row, time);
			}
		} else {
			notice = "Drop onto the clock above. Nothing changed.";
		}
		return true;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		// Each wheel step moves by one row; a positive vertical value scrolls up.
		if (!pending && pressed == null) scroll(vertical > 0 ? -1 : 1);
		return true;
	}

	private void send(String action, Row row, Integer time) {
		if (pending) return;
		CompoundTag tag = new CompoundTag();
		tag.putString("nonce", nonce);
		if (row != null) tag.putString("entry", row.id());
		// The minute is sent as a string, not as an int tag.
		if (time != null) tag.putString("minute", time.toString());
		connection.sendCustomAction(Identifier.fromNamespaceAndPath(
			WelraTroVillagersMod.MOD_ID, action), Optional.of(tag));
		pending = true;
		pendingTicks = 0;
		notice = "Waiting for server...";
	}

	@Override
	public void tick() {
		// Fires once, when the counter reaches exactly 200 ticks, which is 10 seconds at 20 ticks
		// per second.
		if (pending && ++pendingTicks == 200) {
			notice = "No reply yet. Press Esc and reopen the villager menu.";
		}
	}

	@Override
	public void onClose() {
		// Closing tells the server with the same nonce, even while a request is pending.
		CompoundTag tag = new CompoundTag();
		tag.putString("nonce", nonce);
		connection.sendCustomAction(Identifier.fromNamespaceAndPath(
			WelraTroVillagersMod.MOD_ID, "close"), Optional.of(tag));
		minecraft.gui.setScreen(null);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		graphics.fill(0, 0, width, height, 0xF0152028);
		graphics.centeredText(font, title, width / 2, 10, 0xFFF4F6EE);
		graphics.textWithWordWrap(font, Component.literal(
			"Click to edit. Drag an appointment onto the clock to change its time."), 16, 26,
			width - 32, 0xFFC0D1D9);
		// Hour labels at 0, 6, 12, 18 and 24, so both ends of the bar are marked.
		for (int hour = 0; hour <= 24; hour += 6) {
			int x = timeX(hour * 60);
			graphics.centeredText(font, "%02d:00".formatted(hour), x, 47, 0xFF9DB0BB);
		}
		graphics.fill(24, CLOCK_Y, width - 24, CLOCK_Y + 12, dragging ? 0xFF396978 : 0xFF30434F);
		for (Row row : rows) {
			int x = timeX(row.minute());
			graphics.fill(x - 2, CLOCK_Y - 2, x + 2, CLOCK_Y + 14,
				row.equals(selected) ? 0xFFFFCD70 : 0xFF84C9BE);
		}
		if (dragging) {
			int x = timeX(dragMinute);
			graphics.fill(x - 3, CLOCK_Y - 4, x + 3, CLOCK_Y + 16, 0xFFFFCD70);
			graphics.centeredText(font, "Release at " + GameClock.format(dragMinute),
				width / 2, CLOCK_Y + 18, 0xFFFFCD70);
		} else {
			// The notice is cut to fit beside the scroll buttons, and the full text appears as a
			// tooltip when hovered.
			graphics.text(font, font.plainSubstrByWidth(notice, width - 90), 16, 93, 0xFFBED5CF);
			if (mouseY >= 90 && mouseY < 108 && mouseX < width - 72) {
				graphics.setTooltipForNextFrame(Component.literal(notice), mouseX, mouseY);
			}
		}
		if (rows.isEmpty()) {
			graphics.centeredText(font, "No appointments yet", width / 2, 126, 0xFFF4F6EE);
			graphics.centeredText(font, "Add 08:00 -> Work, then 17:00 -> Home.", width / 2, 143, 0xFFBED5CF);
		}
		// Widgets are drawn after the background and bar, and the drag tooltip is set afterwards
		// so it shows above them.
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		if (dragging && pressed != null) {
			graphics.setTooltipForNextFrame(Component.literal(
				pressed.label() + " - " + GameClock.format(dragMinute)), mouseX, mouseY);
		}
	}
}
