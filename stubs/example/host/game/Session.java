// Stand-in for the game host: a client with its integrated server on a flat world, driven by host lines and printing what the player sees.
package example.host.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** One run of the host: starts the server, joins the player and the client, reads host lines until the end. */
public final class Session {
    private static final String HELP = """
            Host lines (x y z are numbers; whole numbers mean the block, its centre for entities):
              /<command>                  run a chat command as the current player, e.g. /villagerlife status
              villager x y z              spawn a villager (prints its number and UUID)
              monster <kind> x y z        spawn a zombie, pillager or ravager
              villagers                   list the villagers with number, UUID and position
              pos <n|uuid|me>             show an entity's position
              block <id> x y z [facing]   place a block (bed/door: facing north|south|east|west); air removes it
              hold <item> [off]           put an item (e.g. compass, air) in the main or off hand
              sneak on|off                start or stop sneaking
              tp x y z                    move the current player
              use villager <n|uuid>       use the held item on a villager
              use block x y z [face]      use the held item on a block face (default up)
              use air                     use the held item in the air
              show [x y]                  show the open dialog or screen (with the mouse at x y: its tooltip)
              set <field> [value...]      set a field of the open dialog (choices: id or label)
              click <n>                   press button n of the open dialog or screen
              click x y | drag x1 y1 x2 y2 | scroll x y amount | key esc|enter|space   mouse and keys on the screen
              close                       close the open dialog or screen
              tick [n]                    run n game ticks (default 1)
              time HH:MM|<ticks>          set the time of day
              weather clear|rain|thunder  set the weather
              restart                     stop the world (saving it) and start it again
              player [name]               switch to a player, joining a new non-operator one; alone: list players
                                          (what reaches another player waits until you switch to it)
              leave <name>                disconnect another joined player (not the host)
              help | quit""";

    private final Path world;
    private final BufferedReader in;
    private final PrintStream out;
    private final boolean echo;
    private final boolean operator;
    private final Minecraft minecraft = Minecraft.getInstance();
    /** Joined player names, in order; the first one is the host player. */
    private final List<String> names = new ArrayList<>();
    private final Map<String, ClientPacketListener> clients = new LinkedHashMap<>();
    private final Map<String, List<Packet<?>>> waiting = new LinkedHashMap<>();
    /** Particles the current player saw since the last line: kind to count and x, y, z bounds. */
    private final Map<String, double[]> particles = new LinkedHashMap<>();
    private final Map<String, Screen> screens = new LinkedHashMap<>();
    private final List<UUID> numbered = new ArrayList<>();
    private MinecraftServer server;
    private String current;
    private Screen shown;

    private Session(Path world, BufferedReader in, PrintStream out, List<String> flags) {
        this.world = world;
        this.in = in;
        this.out = out;
        this.echo = flags.contains("--echo");
        this.operator = !flags.contains("--not-op");
    }

    /** Runs the session; called by the host's launcher in the game class loader. */
    public static void run(Path world, BufferedReader in, PrintStream out, List<String> flags) throws IOException {
        new Session(world, in, out, flags).loop();
    }

    private void loop() throws IOException {
        // Chat and action bar text is printed as lines instead of being drawn on screen as the
        // game does; with more than one joined player, each line starts with the current player's
        // name in brackets.
        minecraft.gui.setListener(line -> out.println((names.size() > 1 ? "[" + current + "] " : "")
                + (line.startsWith("[action bar] ") ? line : "[chat] " + line)));
        names.add("Player");
        current = "Player";
        start();
        if (Boolean.getBoolean("welratro_villagers.tests")) runTests();
        out.println("Ready. Type help for the host lines.");
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (echo) out.println("> " + line);
            if (line.equals("quit") || line.equals("exit")) break;
            try {
                handle(line);
            } catch (RuntimeException e) {
                out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
            // A host line other than a tick line gets one client tick afterwards; the game's
            // client ticks on its own, about twenty times a second, not once per typed line.
            if (!line.startsWith("tick")) minecraft.tick();
            screenChanged();
            particles.forEach((kind, b) -> out.printf(Locale.ROOT, "[particles] %s x%d at x %.1f..%.1f y %.1f..%.1f z %.1f..%.1f%n",
                    kind, (int) b[0], b[1], b[2], b[3], b[4], b[5], b[6]));
            particles.clear();
        }
        stop();
        out.println("Stopped; the world is saved in " + world);
    }

    // Server, players and client.

    private void start() {
        server = new MinecraftServer(world, false);
        server.start();
        for (String name : names) join(name);
        minecraft.setConnection(clients.get(current));
        for (Villager villager : level().getEntitiesOfClass(Villager.class, everywhere())) number(villager);
        out.println("World " + world + " started; playing as " + current + (isOp(current) ? " (operator)" : ""));
    }

    private void stop() {
        server.stopServer();
        clients.clear();
        waiting.clear();
        screens.clear();
        minecraft.setScreen(null);
        minecraft.setConnection(null);
    }

    private boolean isOp(String name) { return operator && name.equals(names.getFirst()); }

    /** Joins a player (placed at the spawn unless saved elsewhere) with its own client connection. */
    private void join(String name) {
        NameAndId profile = NameAndId.createOffline(name);
        if (isOp(name)) {
            server.setSingleplayerOwner(profile);
            server.getPlayerList().op(profile);
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.setPos(0.5, Level.GROUND_Y + 1, 0.5);
        ClientPacketListener client = new ClientPacketListener(minecraft);
        // Every packet this client sends reaches the server's handleCustomClickAction, whatever
        // its kind, whereas the game's client sends many kinds of packets, each to its own
        // handler.
        client.setServerSink(packet -> player(name).connection.handleCustomClickAction(packet));
        clients.put(name, client);
        waiting.put(name, new ArrayList<>());
        player.connection.setClientSink(packet -> deliver(name, packet));
        server.getPlayerList().placeNewPlayer(player);
    }

    /** The client shows the current player's view; another player's packets wait until you switch to it. */
    private void deliver(String name, Packet<?> packet) {
        // No particle is spawned or drawn here, unlike the game's client: each packet only adds
        // its count to a tally for its kind and widens that kind's x, y and z bounds, which loop
        // prints and clears after each host line. Particles sent to a player who is not current
        // are dropped, not queued.
        if (packet instanceof ClientboundLevelParticlesPacket p) {
            if (!name.equals(current)) return;
            String kind = p.particle() instanceof DustParticleOptions dust ? String.format("dust %06x", dust.color()) : p.particle().toString();
            double[] b = particles.computeIfAbsent(kind, k -> new double[] {0, p.x(), p.x(), p.y(), p.y(), p.z(), p.z()});
            b[0] += p.count();
            b[1] = Math.min(b[1], p.x()); b[2] = Math.max(b[2], p.x());
            b[3] = Math.min(b[3], p.y()); b[4] = Math.max(b[4], p.y());
            b[5] = Math.min(b[5], p.z()); b[6] = Math.max(b[6], p.z());
            return;
        }
        // In the game, each player has a client of its own that receives packets as they arrive;
        // here one client shows the current player only, and other players' packets queue until
        // switchTo replays them in order.
        if (name.equals(current)) clients.get(name).receive(packet);
        else waiting.get(name).add(packet);
    }

    private void switchTo(String name) {
        if (!names.contains(name)) {
            names.add(name);
            join(name);
            out.println(name + " joined (not an operator)");
        }
        screens.put(current, minecraft.gui.screen());
        current = name;
        minecraft.setConnection(clients.get(name));
        minecraft.gui.setScreen(screens.remove(name));
        shown = null;
        out.println("Playing as " + name + (isOp(name) ? " (operator)" : ""));
        List<Packet<?>> queued = List.copyOf(waiting.get(name));
        waiting.get(name).clear();
        queued.forEach(packet -> clients.get(name).receive(packet));
    }

    private ServerPlayer player(String name) {
        return server.getPlayerList().getPlayer(NameAndId.createOffline(name).id());
    }

    private ServerLevel level() { return server.overworld(); }

    /** One game tick: the server, then the client. */
    private void tick() {
        // The server and then the client tick one after the other on this thread, whereas the game
        // runs the integrated server on a thread of its own.
        server.tickServer();
        minecraft.tick();
    }

    private void runTests() {
        int passed = 0, failed = 0, index = 0;
        for (Identifier id : List.copyOf(BuiltInRegistries.TEST_FUNCTION.keySet())) {
            GameTestHelper helper = new GameTestHelper(level(), new BlockPos(100, Level.GROUND_Y + 1, -100 + 40 * index++), this::tick);
            try {
                BuiltInRegistries.TEST_FUNCTION.getOptional(id).orElseThrow().accept(helper);
                out.println("PASS " + id);
                passed++;
            } catch (RuntimeException | AssertionError e) {
                out.println("FAIL " + id + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
                failed++;
            } finally {
                helper.cleanUp();
            }
        }
        out.println(passed + " passed, " + failed + " failed");
    }

    // Host lines.

    private void handle(String line) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(CommandSourceStack.of(player(current)), line);
            return;
        }
        String[] w = line.split("\\s+");
        ServerPlayer player = player(current);
        switch (w[0]) {
            case "help" -> out.println(HELP);
            case "villager" -> spawn(EntityTypes.VILLAGER, w, 1);
            case "monster" -> spawn(EntityTypes.byId(Identifier.withDefaultNamespace(w[1]))
                    .filter(type -> type != EntityTypes.VILLAGER && type != EntityTypes.PLAYER)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown monster " + w[1])), w, 2);
            case "villagers" -> level().getEntitiesOfClass(Villager.class, everywhere()).forEach(villager -> {
                number(villager);
                out.println(describe(villager));
            });
            case "pos" -> out.println(describe(w[1].equals("me") ? player : entity(w[1])));
            case "block" -> place(w);
            case "hold" -> {
                Identifier id = Identifier.parse(w[1]);
                ItemStack stack = new ItemStack(Items.byId(id).orElseThrow(() -> new IllegalArgumentException("Unknown item " + id)));
                player.setItemInHand(w.length > 2 && w[2].equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, stack);
                out.println("Holding " + id + (w.length > 2 && w[2].equals("off") ? " in the off hand" : ""));
            }
            case "sneak" -> player.setShiftKeyDown(w[1].equals("on"));
            case "tp" -> player.setPos(coordinate(w[1], true), coordinate(w[2], false), coordinate(w[3], true));
            case "use" -> use(player, w);
            case "show" -> show(w.length > 2 ? (int) Double.parseDouble(w[1]) : -1, w.length > 2 ? (int) Double.parseDouble(w[2]) : -1);
            case "set" -> set(w);
            case "click" -> click(w);
            case "drag" -> drag(w);
            case "scroll" -> screen().mouseScrolled(number(w[1]), number(w[2]), 0, number(w[3]));
            case "key" -> screen().keyPressed(new KeyEvent(switch (w[1]) {
                case "esc" -> KeyEvent.ESCAPE;
                case "enter" -> KeyEvent.ENTER;
                case "space" -> KeyEvent.SPACE;
                default -> throw new IllegalArgumentException("Keys: esc, enter, space");
            }, 0, 0));
            case "close" -> screen().onClose();
            case "tick" -> {
                int ticks = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < ticks; i++) tick();
                out.println("Ticked " + ticks + "; time " + clock(level().getDayTime()));
            }
            case "time" -> time(w[1]);
            case "weather" -> {
                boolean clear = w[1].equals("clear");
                if (!clear && !w[1].equals("rain") && !w[1].equals("thunder")) throw new IllegalArgumentException("Weather: clear, rain, thunder");
                level().setWeatherParameters(clear ? 6000 : 0, clear ? 0 : 6000, !clear, w[1].equals("thunder"));
                out.println("Weather " + w[1]);
            }
            case "restart" -> {
                stop();
                start();
            }
            case "player" -> {
                if (w.length == 1) names.forEach(name -> out.println(name + (name.equals(current) ? " (current)" : "") + (isOp(name) ? " (operator)" : "")));
                else switchTo(w[1]);
            }
            case "leave" -> {
                if (names.indexOf(w[1]) < 1 || w[1].equals(current)) throw new IllegalArgumentException("Only another joined player (not the host) can leave");
                server.getPlayerList().remove(player(w[1]));
                names.remove(w[1]);
                clients.remove(w[1]);
                waiting.remove(w[1]);
                screens.remove(w[1]);
                out.println(w[1] + " left");
            }
            default -> out.println("Unknown host line; type help");
        }
    }

    private void spawn(EntityType<?> type, String[] w, int at) {
        Entity entity = type.create(level());
        entity.setPos(coordinate(w[at], true), coordinate(w[at + 1], false), coordinate(w[at + 2], true));
        level().addFreshEntity(entity);
        if (entity instanceof Villager villager) number(villager);
        out.println("Spawned " + describe(entity));
    }

    private void number(Villager villager) {
        if (!numbered.contains(villager.getUUID())) numbered.add(villager.getUUID());
    }

    private String describe(Entity entity) {
        int n = numbered.indexOf(entity.getUUID());
        return String.format(Locale.ROOT, "%s%s %s at %.2f %.2f %.2f", entity.getType(), n < 0 ? "" : " #" + (n + 1),
                entity.getUUID(), entity.getX(), entity.getY(), entity.getZ());
    }

    /** An entity by its number (villagers, as printed) or UUID. */
    private Entity entity(String ref) {
        int n = ref.matches("\\d+") ? Integer.parseInt(ref) : 0;
        if (ref.matches("\\d+") && (n < 1 || n > numbered.size())) throw new IllegalArgumentException("No villager #" + ref);
        UUID id = n > 0 ? numbered.get(n - 1) : UUID.fromString(ref);
        Entity entity = level().getEntity(id);
        if (entity == null) throw new IllegalArgumentException("No such entity in the world: " + ref);
        return entity;
    }

    private void place(String[] w) {
        Block block = Blocks.byId(Identifier.parse(w[1])).orElseThrow(() -> new IllegalArgumentException("Unknown block " + w[1]));
        BlockPos pos = blockPos(w, 2);
        if (block == Blocks.AIR) {
            level().destroyBlock(pos, false);
        } else if (!block.placeAt(level(), pos, w.length > 5 ? direction(w[5]) : Direction.NORTH)) {
            throw new IllegalArgumentException("Could not place " + w[1] + " there");
        }
        out.println("Block at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + level().getBlockState(pos));
    }

    private void use(ServerPlayer player, String[] w) {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        Object result = switch (w[1]) {
            case "villager" -> {
                Entity target = entity(w[2]);
                boolean trading = target instanceof Villager v && v.isTrading();
                InteractionResult used = player.interactOn(target, InteractionHand.MAIN_HAND);
                if (!trading && target instanceof Villager v && v.isTrading()) out.println("Trading with " + v.getName().getString());
                yield used;
            }
            case "block" -> {
                BlockPos pos = blockPos(w, 2);
                Direction face = w.length > 5 ? direction(w[5]) : Direction.UP;
                Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
                yield player.gameMode.useItemOn(player, level(), stack, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false));
            }
            case "air" -> player.gameMode.useItem(player, level(), stack, InteractionHand.MAIN_HAND);
            default -> throw new IllegalArgumentException("use villager <n|uuid> | use block x y z [face] | use air");
        };
        out.println("Use: " + result);
    }

    private void time(String value) {
        long day = Math.floorDiv(level().getDayTime(), 24_000L) * 24_000L;
        if (value.matches("\\d{1,2}:\\d{2}")) {
            int minute = Integer.parseInt(value.substring(0, value.indexOf(':'))) * 60 + Integer.parseInt(value.substring(value.indexOf(':') + 1));
            // Clock 0 is 06:00 and a minute is 50/3 ticks; this is the first tick of that minute.
            level().setDayTime(day + Math.floorMod((minute * 50L + 2) / 3 - 6_000L, 24_000L));
        } else {
            level().setDayTime(Long.parseLong(value));
        }
        out.println("Time " + clock(level().getDayTime()));
    }

    private static String clock(long time) {
        long minute = Math.floorMod(time + 6_000L, 24_000L) * 3L / 50L;
        return String.format(Locale.ROOT, "%02d:%02d (day time %d)", minute / 60, minute % 60, time);
    }

    // The open screen.

    private Screen screen() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) throw new IllegalStateException("No screen is open");
        return screen;
    }

    /** Prints the open screen when it is not the one printed last. */
    private void screenChanged() {
        Screen screen = minecraft.gui.screen();
        if (screen == shown) return;
        shown = screen;
        if (screen == null) out.println("(screen closed)");
        else show(-1, -1);
    }

    private void show(int mouseX, int mouseY) {
        Screen screen = screen();
        shown = screen;
        if (screen instanceof DialogScreen dialog) {
            out.println("=== Dialog: " + dialog.getTitle().getString());
            dialog.body().forEach(text -> text.lines().forEach(line -> out.println(line.isBlank() ? "" : "  " + line)));
            for (DialogScreen.Field field : dialog.fields()) {
                out.println("  field " + field.key() + " (" + field.label() + "): \"" + field.value() + "\""
                        + (field.options().isEmpty() ? "" : " options " + field.options()));
            }
            List<DialogScreen.ButtonView> buttons = dialog.buttons();
            for (int i = 0; i < buttons.size(); i++) {
                DialogScreen.ButtonView button = buttons.get(i);
                out.println("  [" + (i + 1) + "] " + button.label() + (button.tooltip().isEmpty() ? "" : "  (" + button.tooltip().replace("\n", " / ") + ")"));
            }
            return;
        }
        out.println("=== Screen: " + screen.getTitle().getString());
        // The screen is not drawn, unlike in the game: render only collects a frame's texts and
        // tooltip. A text that a widget also produces when extracted alone is left out, so each
        // widget's label is printed once, in the numbered widget list below.
        GuiGraphicsExtractor frame = screen.render(mouseX, mouseY);
        Set<GuiGraphicsExtractor.Text> labels = new HashSet<>();
        for (AbstractWidget widget : screen.widgets()) {
            GuiGraphicsExtractor own = new GuiGraphicsExtractor();
            widget.extractRenderState(own, mouseX, mouseY, 0);
            labels.addAll(own.texts());
        }
        for (GuiGraphicsExtractor.Text text : frame.texts()) {
            if (!labels.contains(text)) out.println("  \"" + text.text() + "\" at " + text.x() + "," + text.y());
        }
        List<AbstractWidget> widgets = screen.widgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            out.println("  [" + (i + 1) + "] " + widget.getMessage().getString() + " at " + widget.getX() + "," + widget.getY()
                    + " size " + widget.getWidth() + "x" + widget.getHeight() + (widget.active ? "" : " (inactive)"));
        }
        if (frame.tooltip() != null) out.println("  tooltip: " + frame.tooltip().getString().replace("\n", " / "));
    }

    private void set(String[] w) {
        if (!(screen() instanceof DialogScreen dialog)) throw new IllegalStateException("No dialog is open");
        String typed = String.join(" ", List.of(w).subList(2, w.length));
        // A choice may be given by its label as well as its id.
        String value = dialog.fields().stream().filter(field -> field.key().equals(w[1]) && !field.options().containsKey(typed))
                .flatMap(field -> field.options().entrySet().stream()).filter(option -> option.getValue().equals(typed))
                .map(Map.Entry::getKey).findFirst().orElse(typed);
        dialog.setValue(w[1], value);
    }

    /** click n presses button n; click x y is a left mouse click at that gui position. */
    private void click(String[] w) {
        Screen screen = screen();
        if (w.length > 2) {
            MouseButtonEvent event = new MouseButtonEvent(number(w[1]), number(w[2]), 0);
            screen.mouseClicked(event, false);
            screen.mouseReleased(event);
        } else if (screen instanceof DialogScreen dialog) {
            int n = Integer.parseInt(w[1]);
            if (n < 1 || n > dialog.buttons().size()) throw new IllegalArgumentException("No button " + n);
            dialog.click(n - 1);
        } else {
            AbstractWidget widget = screen.widgets().get(Integer.parseInt(w[1]) - 1);
            MouseButtonEvent event = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
            screen.mouseClicked(event, false);
            screen.mouseReleased(event);
        }
    }

    /** Presses at the start, moves to the end in small steps, releases there. */
    private void drag(String[] w) {
        Screen screen = screen();
        double x = number(w[1]), y = number(w[2]), toX = number(w[3]), toY = number(w[4]);
        screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        int steps = (int) Math.max(1, Math.ceil(Math.max(Math.abs(toX - x), Math.abs(toY - y)) / 4));
        for (int i = 1; i <= steps; i++) {
            double nextX = x + (toX - x) * i / steps, nextY = y + (toY - y) * i / steps;
            double lastX = x + (toX - x) * (i - 1) / steps, lastY = y + (toY - y) * (i - 1) / steps;
            screen.mouseDragged(new MouseButtonEvent(nextX, nextY, 0), nextX - lastX, nextY - lastY);
        }
        screen.mouseReleased(new MouseButtonEvent(toX, toY, 0));
    }

    // Parsing.

    private static double number(String text) { return Double.parseDouble(text); }

    /** A whole x or z number means the block's centre. */
    private static double coordinate(String text, boolean horizontal) {
        return horizontal && text.matches("-?\\d+") ? Integer.parseInt(text) + 0.5 : Double.parseDouble(text);
    }

    private static BlockPos blockPos(String[] w, int at) {
        return new BlockPos((int) Math.floor(number(w[at])), (int) Math.floor(number(w[at + 1])), (int) Math.floor(number(w[at + 2])));
    }

    private static Direction direction(String name) { return Direction.valueOf(name.toUpperCase(Locale.ROOT)); }

    private static AABB everywhere() {
        return new AABB(-3.0E7, Level.MIN_Y - 64, -3.0E7, 3.0E7, 2048, 3.0E7);
    }
}
