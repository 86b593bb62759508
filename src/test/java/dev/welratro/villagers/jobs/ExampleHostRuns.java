package dev.welratro.villagers.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import example.host.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.io.TempDir;

/** What the job tests share: runs of the example host in a temporary folder, and reading its output and saved data. */
abstract class ExampleHostRuns {
    @TempDir Path dir;

    /** Runs the host lines on the world {@code world} of this test's folder. */
    String run(String lines, String... flags) { return run(dir.resolve("world"), lines, flags); }

    static String run(Path world, String lines, String... flags) {
        return ExampleHost.run(world, List.of(lines.split("\n")), flags);
    }

    /** The output from the echo of {@code line} (its last occurrence) on. */
    static String after(String out, String line) {
        return out.substring(out.lastIndexOf("> " + line + "\n"));
    }

    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + "\n---\n" + out);
    }

    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** Writes the saved-data file the stand-in reads: the JSON document as the settings byte array. */
    static void settings(Path world, String json) throws IOException {
        StringBuilder s = new StringBuilder("{\"data\":{\"settings\":[B;");
        for (byte b : json.getBytes(StandardCharsets.UTF_8)) s.append(b).append("B,");
        Files.createDirectories(world.resolve("data/villagerlife"));
        Files.writeString(world.resolve("data/villagerlife/villagers.snbt"), s.substring(0, s.length() - 1) + "]}}");
    }

    /** The JSON document held in the world's saved villager data. */
    static String settings(Path world) throws IOException {
        Matcher m = Pattern.compile("(-?\\d+)B").matcher(Files.readString(world.resolve("data/villagerlife/villagers.snbt")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (m.find()) bytes.write(Integer.parseInt(m.group(1)));
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
