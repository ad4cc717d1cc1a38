package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.HashSet;
import java.util.Set;

/**
 * The labels of the events the statistics service wants, as it sends them: {"events":[...]}.
 */
public class EventThrottle {
    private Set<String> events;

    public EventThrottle(Set<String> events) {
        this.events = new HashSet<>(events);
    }

    public Set<String> getEvents() {
        return events;
    }
}
