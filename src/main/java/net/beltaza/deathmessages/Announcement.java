/*
 * Carries one resolved death from the listener to subscribers: its chat, hover and click text, the
 * victim and killer ids, and the place.
 */
package net.beltaza.deathmessages;

import java.util.UUID;

/**
 * What a death looks like once resolved: the chat line plus everything a
 * subscriber needs to act on it.
 */
public record Announcement(
        String line,
        String hover,
        String click,
        UUID victim,
        UUID killer,
        String world,
        double x,
        double y,
        double z) {

    /** True when this death should not be announced in chat. */
    public boolean silent() {
        // A null line and an empty line both count as silent.
        return line == null || line.isEmpty();
    }
}
