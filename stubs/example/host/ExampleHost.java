// Stand-in for the game host: boots Mixin like a loader, reads the mod's metadata and runs a client with its integrated server.
package example.host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * The example host. {@code ExampleHost <world folder> [--neoforge] [--not-op]} reads host lines from standard
 * input (type {@code help}); {@link #run} does the same in-process for tests. Mixin boots once per JVM; each
 * loader (Fabric, NeoForge; with or without the test property) gets its own class loader and its entry points
 * are called once, and every run starts its own server on the given world folder.
 */
public final class ExampleHost {
    private static final String FABRIC = "fabric.mod.json";
    private static final String NEOFORGE = "META-INF/neoforge.mods.toml";
    private static final Map<String, ClassLoader> GAMES = new HashMap<>();
    private static final List<MixinEnvironment.Phase> PHASES =
            List.of(MixinEnvironment.Phase.PREINIT, MixinEnvironment.Phase.INIT, MixinEnvironment.Phase.DEFAULT);
    private static boolean booted;

    private ExampleHost() {}

    public static void main(String[] args) throws IOException {
        if (args.length == 0 || args[0].startsWith("--")) {
            System.err.println("usage: ExampleHost <world folder> [--neoforge] [--not-op]");
            System.exit(2);
        }
        session(Path.of(args[0]), new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                System.out, List.of(args).subList(1, args.length));
    }

    /** Runs one session on {@code world} with the given host lines and returns everything the player was shown. */
    public static String run(Path world, List<String> lines, String... flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
            List<String> echoed = new ArrayList<>(List.of(flags));
            echoed.add("--echo");
            session(world, new BufferedReader(new StringReader(String.join("\n", lines))), out, echoed);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static void session(Path world, BufferedReader in, PrintStream out, List<String> flags) {
        ClassLoader game = game(flags.contains("--neoforge"), world.toAbsolutePath().normalize().getParent());
        call(game, "example.host.game.Session", "run", new Class<?>[] {Path.class, BufferedReader.class, PrintStream.class, List.class},
                world, in, out, flags);
    }

    /** The class loader for one loader kind, made (and its mod's entry points called) on first use. */
    private static synchronized ClassLoader game(boolean neoforge, Path gameDir) {
        boolean tests = Boolean.getBoolean("welratro_villagers.tests");
        String key = (neoforge ? "neoforge" : "fabric") + (tests ? "+tests" : "");
        ClassLoader game = GAMES.get(key);
        if (game != null) return game;
        JsonObject fabric = JsonParser.parseString(read(FABRIC)).getAsJsonObject();
        List<String> configs = new ArrayList<>();
        if (neoforge) {
            for (Map<String, String> table : toml(read(NEOFORGE), "mixins")) configs.add(table.get("config"));
        } else {
            for (JsonElement config : fabric.getAsJsonArray("mixins")) {
                // An object entry's environment key is ignored, so every config is added, whereas
                // Fabric Loader adds a config marked for one side only in that environment.
                configs.add(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        }
        boot(configs);
        game = new GameLoader(ExampleHost.class.getClassLoader());
        if (neoforge) {
            // Only the first [[mods]] table is used, while FML loads a mod for each table in the
            // file.
            String modId = toml(read(NEOFORGE), "mods").getFirst().get("modId");
            call(game, "example.host.game.Loader", "neoforge", new Class<?>[] {String.class, String.class, Path.class},
                    modClass(modId), modId, gameDir);
        } else {
            JsonObject points = fabric.getAsJsonObject("entrypoints");
            call(game, "example.host.game.Loader", "fabric", new Class<?>[] {List.class, List.class, Path.class},
                    entrypoints(points, "main"), entrypoints(points, "client"), gameDir);
        }
        GAMES.put(key, game);
        return game;
    }

    /** MixinBootstrap.init, the configs, then the INIT and DEFAULT phases, as a client; later loaders only add configs. */
    private static void boot(List<String> configs) {
        if (!booted) {
            MixinBootstrap.init();
            for (MixinEnvironment.Phase phase : PHASES) MixinEnvironment.getEnvironment(phase).setSide(MixinEnvironment.Side.CLIENT);
        }
        configs.stream().filter(config -> Mixins.getConfigs().stream().noneMatch(c -> c.getName().equals(config)))
                .forEach(Mixins::addConfiguration);
        if (booted) return;
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            for (MixinEnvironment.Phase phase : PHASES.subList(1, 3)) gotoPhase.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin could not enter its DEFAULT phase", e);
        }
        if (HostMixinService.transformer() == null) throw new IllegalStateException("Mixin offered no transformer");
        booted = true;
    }

    private static List<String> entrypoints(JsonObject points, String kind) {
        List<String> names = new ArrayList<>();
        if (points != null && points.has(kind)) {
            for (JsonElement point : points.getAsJsonArray(kind)) {
                // An object entry's adapter key is ignored here, whereas Fabric Loader hands the
                // value to the language adapter that key names.
                names.add(point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString());
            }
        }
        return names;
    }

    /** The tables of one [[name]] array in a TOML file (string and plain values only, as the metadata uses). */
    private static List<Map<String, String>> toml(String text, String name) {
        List<Map<String, String>> tables = new ArrayList<>();
        Map<String, String> current = null;
        for (String raw : text.split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                current = line.equals("[[" + name + "]]") ? new HashMap<>() : null;
                if (current != null) tables.add(current);
            } else if (current != null && line.contains("=") && !line.startsWith("#")) {
                String value = line.substring(line.indexOf('=') + 1).strip();
                if (value.startsWith("\"")) value = value.substring(1, value.lastIndexOf('"'));
                current.put(line.substring(0, line.indexOf('=')).strip(), value);
            }
        }
        if (tables.isEmpty()) throw new IllegalStateException(NEOFORGE + " has no [[" + name + "]]");
        return tables;
    }

    /** Scans the mod's own root (where its metadata lies) for the class annotated @Mod(modId), as FML does. */
    private static String modClass(String modId) {
        URL metadata = ExampleHost.class.getClassLoader().getResource(NEOFORGE);
        try {
            URI uri = metadata.toURI();
            Path root = uri.getScheme().equals("jar")
                    ? FileSystems.newFileSystem(URI.create(uri.toString().substring(0, uri.toString().indexOf("!/"))), Map.of()).getPath("/")
                    : Path.of(uri).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    String[] found = new String[1];
                    new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            // Any dist element of @Mod is ignored and the first matching class
                            // wins, while NeoForge's FML may take several @Mod classes for one mod
                            // id, each picked by side.
                            if (!descriptor.equals("Lnet/neoforged/fml/common/Mod;")) return null;
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String name, Object value) {
                                    if (name.equals("value") && modId.equals(value)) found[0] = "";
                                }
                            };
                        }
                    }, ClassReader.SKIP_CODE);
                    if (found[0] != null) return root.relativize(file).toString().replace(".class", "").replace('/', '.');
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not scan the mod for @Mod(\"" + modId + "\")", e);
        }
        throw new IllegalStateException("No class is annotated @Mod(\"" + modId + "\")");
    }

    private static String read(String resource) {
        try (InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("Missing " + resource);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + resource, e);
        }
    }

    private static void call(ClassLoader game, String type, String method, Class<?>[] parameters, Object... arguments) {
        try {
            Class.forName(type, true, game).getMethod(method, parameters).invoke(null, arguments);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The host's game side is missing: " + type + "." + method, e);
        }
    }
}
