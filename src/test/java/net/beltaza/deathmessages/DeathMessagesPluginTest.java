package net.beltaza.deathmessages;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as the stand-in server loads it from the build's classes, in a temporary server folder. */
class DeathMessagesPluginTest {

    @TempDir
    File folder;
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder);
        server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    Player join(String name) {
        return server.join(name, new Location(server.world("world"), 0, 64, 0));
    }

    static String seen(Player player) {
        return ChatColor.stripColor(String.join("\n", player.received()));
    }

    @Test
    void fallDeathReachesAnotherPlayer() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        server.kill(alice, DamageCause.FALL, null);
        server.tick();
        assertTrue(seen(bob).contains("[Death] Alice fell from a high place."), seen(bob));
    }
}
