// Stand-in for the Bukkit API: a world is a name and its game rules.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public class World {

    private final String name;
    private final Map<GameRule<?>, Object> rules = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The rule's value, or null where it was never set. */
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) rules.get(rule);
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }
}
