/*
 * Per-villager status values built by VillagerManager.snapshot, including whether an editor holds
 * the villager.
 */
package dev.welratro.villagers.server;

import dev.welratro.villagers.domain.ProblemRecord;

public record VillagerStatus(String activity, RouteState route, long lastAttemptClock,
                             int attempts, long retryTicks, ProblemRecord problem, boolean editing) {}
