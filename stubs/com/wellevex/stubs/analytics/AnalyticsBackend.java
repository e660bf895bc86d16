/*
 * Stand-in for the servers of the analytics services (AppsFlyer, Firebase Analytics, Facebook app events): none
 * can be had, so their SDK stand-ins hand each event here, where it is kept in the order it was sent.
 */
package com.wellevex.stubs.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AnalyticsBackend {

    /** One event as a service got it. */
    public static final class Event {
        public final String service;
        public final String name;
        public final Map<String, Object> params;

        Event(String service, String name, Map<String, ?> params) {
            this.service = service;
            this.name = name;
            this.params = params == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(params));
        }

        @Override
        public String toString() {
            return service + ":" + name + params;
        }
    }

    public static final List<Event> received = new CopyOnWriteArrayList<>();

    private AnalyticsBackend() {
    }

    public static void send(String service, String name, Map<String, ?> params) {
        received.add(new Event(service, name, params));
    }
}
