// Stand-in for the Bukkit API: a player died. Carries Paper's show flag for the death message.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, extends plain Event, with no drops, experience or kept inventory.
 */
public class PlayerDeathEvent extends Event {

    private final Player player;
    private String deathMessage;
    private boolean showDeathMessages = true;

    public PlayerDeathEvent(Player player, String deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return player;
    }

    public String getDeathMessage() {
        return deathMessage;
    }

    public void setDeathMessage(String deathMessage) {
        this.deathMessage = deathMessage;
    }

    public boolean getShowDeathMessages() {
        return showDeathMessages;
    }

    public void setShowDeathMessages(boolean show) {
        showDeathMessages = show;
    }
}
