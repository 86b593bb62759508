package dev.welratro.base.domain;

/** What is true in a world at one moment, for conditional appointments. */
public interface ConditionContext {
    /** The overworld clock of the snapshot. */
    long clockTime();

    /** Whether a condition id such as "rain" or "night" holds; unknown ids are false. */
    boolean matches(String condition);
}
