package dev.welratro.base.domain;

import java.util.Map;
import java.util.UUID;

/** A villager's own travel settings: its floor rules and the places they may exclude. */
public interface NavigationSettings {
    MovementProfile movement();

    /** The villager's places by id; movement().excludedLocations() refers to these. */
    Map<UUID, ? extends RouteDestination> locations();
}
