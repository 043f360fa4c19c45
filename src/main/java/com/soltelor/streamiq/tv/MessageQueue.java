package com.soltelor.streamiq.tv;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Admin/broadcast messages waiting on the TV.
 *
 * Urgent beats info — info waits until every urgent message is OK'd. next() decides which message
 * is the head of the queue.
 *
 * A plain class with injected timestamps, so the ordering and lifetime rules can be tested
 * without Android.
 */
public final class MessageQueue {

    /** One message as it arrives from the poll. */
    public static final class Item {
        public final long id;
        public final String text;
        public final boolean urgent;
        public final double sent;
        public final double expires;

        public Item(long id, String text, boolean urgent, double sent, double expires) {
            this.id = id;
            this.text = text;
            this.urgent = urgent;
            this.sent = sent;
            this.expires = expires;
        }
    }

    /**
     * Every id in pendingSeen and sounded is also a key of items; replace() trims both sets to
     * items' keys after each poll.
     */
    private final Map<Long, Item> items = new HashMap<>();
    private final Map<Long, Double> confirmedUntil = new HashMap<>();
    private final Set<Long> pendingSeen = new HashSet<>();
    private final Set<Long> sounded = new HashSet<>();

    /** Apply a poll result. Expired and already confirmed messages are dropped. */
    public void replace(List<Item> active, double now) {
        // A confirmed id disappears from the feed once expired; the entry added by confirmed
        // can never be consulted again, so letting it live forever grows without bound.
        confirmedUntil.entrySet().removeIf(e -> e.getValue() <= now);
        items.clear();
        for (Item it : active) {
            // A confirmed message stays hidden until it expires, even if the feed still lists it.
            if (it.expires > now && !confirmedUntil.containsKey(it.id)) {
                items.put(it.id, it);
            }
        }
        // An id that leaves the feed loses its OK and buzzer state, so if it comes back it shows
        // banners and sounds again.
        pendingSeen.retainAll(items.keySet());
        sounded.retainAll(items.keySet());
    }

    /** Next message to show banners for, or null. Urgent first, then oldest. */
    public Item next(double now) {
        // Expiry is checked again because `now` may have passed a message's expiry since the last
        // replace(). Sorting on !urgent puts urgent (false) first, then the earliest sent, then
        // the lowest id, so ties resolve the same way on every call.
        return items.values().stream()
                .filter(it -> it.expires > now && !pendingSeen.contains(it.id))
                .sorted(Comparator.comparing((Item it) -> !it.urgent)
                        .thenComparingDouble(it -> it.sent)
                        .thenComparingLong(it -> it.id))
                .findFirst()
                .orElse(null);
    }

    /** True the first time an urgent banner fires; do not re-blare the buzzer. */
    public boolean soundOnce(Item it) {
        // Set.add returns false for an id already present, so only the first call per urgent
        // message returns true; info messages never enter the set.
        return it.urgent && sounded.add(it.id);
    }

    public void pressOk(long id) {
        // Only ids currently held are recorded, so pending() never reports a message that is not
        // in the queue.
        if (items.containsKey(id)) {
            pendingSeen.add(id);
        }
    }

    /** Seen locally but not yet confirmed. */
    public Set<Long> pending() {
        return new HashSet<>(pendingSeen);
    }

    public void confirmed(long id) {
        Item it = items.get(id);
        if (it != null) {
            // The id is hidden until its own expiry, so replace() keeps dropping it while the feed
            // still lists it. An unknown id records nothing but is still removed from the other
            // sets.
            confirmedUntil.put(id, it.expires);
        }
        items.remove(id);
        pendingSeen.remove(id);
        sounded.remove(id);
    }

    public void clear() {
        confirmedUntil.clear();
        items.clear();
        pendingSeen.clear();
        sounded.clear();
    }
}
