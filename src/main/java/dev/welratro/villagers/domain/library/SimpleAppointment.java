/*
 * Converts an appointment to a preset and back. The preset is either one unconditional option or a
 * weather split where clear goes to one place and rain and thunder share another. from recognizes
 * only those exact shapes, and options() rebuilds them.
 */
package dev.welratro.villagers.domain.library;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Simple preset for a fixed appointment or one rain/thunder exception. */
public record SimpleAppointment(Routine.Option dry, Routine.Option wet, boolean weather) {
    public static Optional<SimpleAppointment> from(Routine.Entry entry) {
        var options = entry.options();
        if (options.size() == 1 && options.getFirst().conditions().isEmpty())
            return Optional.of(new SimpleAppointment(options.getFirst(), options.getFirst(), false));
        if (options.size() != 3) return Optional.empty();
        var clear = find(options, "clear"); var rain = find(options, "rain"); var thunder = find(options, "thunder");
        // A weather preset needs clear, rain and thunder options, each with that single condition,
        // rain and thunder sharing target and activity, and weight 1 throughout; anything else is
        // not simple.
        if (clear == null || rain == null || thunder == null || !rain.destination().equals(thunder.destination())
            || rain.activity() != thunder.activity() || options.stream().anyMatch(option -> option.weight() != 1)) return Optional.empty();
        return Optional.of(new SimpleAppointment(clear, rain, true));
    }
    private static Routine.Option find(List<Routine.Option> options, String condition) {
        return options.stream().filter(option -> option.conditions().equals(Set.of(condition))).findFirst().orElse(null);
    }
    public List<Routine.Option> options() {
        // Without weather, the dry option's weight is kept and its conditions are dropped.
        if (!weather) return List.of(new Routine.Option(dry.destination(), dry.weight(), dry.activity(), Set.of()));
        return List.of(withWeather(dry, "clear"), withWeather(wet, "rain"), withWeather(wet, "thunder"));
    }
    private static Routine.Option withWeather(Routine.Option source, String condition) {
        return new Routine.Option(source.destination(), 1, source.activity(), Set.of(condition));
    }
    public static int parseTime(String value) {
        if (!value.matches("\\d{1,2}:\\d{2}")) throw new IllegalArgumentException("Enter a time such as 08:00 or 17:30.");
        String[] parts = value.split(":"); int hour = Integer.parseInt(parts[0]), minute = Integer.parseInt(parts[1]);
        if (hour > 23 || minute > 59) throw new IllegalArgumentException("Use a time from 00:00 to 23:59.");
        // Hours may have one or two digits: "17:30" gives 17*60 + 30 = 1050 minutes.
        return hour * 60 + minute;
    }
}
