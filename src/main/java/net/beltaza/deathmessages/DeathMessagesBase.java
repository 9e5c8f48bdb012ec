/*
 * Base for the plugin: onEnable loads settings.yml, runs the subclass start hook and calls
 * Startup.report only if start succeeds, while onDisable runs stop. The message helpers read keys
 * under messages in the loaded settings, apply placeholders and Text.chat, and send the result to
 * a sender.
 */
package net.beltaza.deathmessages;

import java.util.List;
import java.util.Map;

import net.beltaza.deathmessages.lib.SKModule;
import net.beltaza.deathmessages.lib.config.ConfigFile;
import net.beltaza.deathmessages.lib.platform.Startup;
import net.beltaza.deathmessages.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Base of the plugin: owns the settings file, runs the startup hook and
 * provides the message helpers.
 */
public abstract class DeathMessagesBase extends SKModule {

    private ConfigFile config;

    /** This plugin's startup hook. */
    protected abstract void start() throws Exception;

    /** Shutdown hook. */
    protected void stop() {
    }

    @Override
    public final void onEnable() {
        // Settings load before start, so start and every helper can rely on config being set.
        config = new ConfigFile(this, "settings.yml").load(true);
        try {
            start();
            Startup.report(this);
        } catch (Exception couldNotStart) {
            getLogger().severe("Startup failed - check plugins/" + getName()
                    + "/lang/" + ConfigFile.language(this) + "/settings.yml");
            couldNotStart.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    // ----------------------------------------------------------------------
    // Message helpers
    // ----------------------------------------------------------------------

    public String prefix() {
        // A null prefix becomes empty, so joining it never inserts the word null.
        String value = config.yaml().getString("prefix", "");
        return value == null ? "" : value;
    }

    /** Send a message with the prefix and placeholders applied. */
    public void message(CommandSender target, String key, Map<String, String> placeholders) {
        String raw = config.yaml().getString("messages." + key, "");
        // A missing or empty key sends nothing, so a message can be switched off by blanking it in
        // the settings.
        if (target == null || raw == null || raw.isEmpty()) {
            return;
        }
        // The prefix is joined before placeholders are applied, so placeholders inside the prefix
        // are filled too.
        target.sendMessage(Text.chat(Text.apply(prefix() + raw, placeholders)));
    }

    public void message(CommandSender target, String key) {
        message(target, key, Map.of());
    }

    /** A key not worth a prefix - usage lines, say. */
    public void line(CommandSender target, String key) {
        String raw = config.yaml().getString("messages." + key, "");
        if (target == null || raw == null || raw.isEmpty()) {
            return;
        }
        // No prefix and no placeholders are applied here.
        target.sendMessage(Text.chat(raw));
    }

    /** A list of messages (the usage block); the prefix in front of the first line only. */
    public void messageList(CommandSender target, String key) {
        if (target == null) return;
        boolean first = true;
        // A missing list yields no lines, so nothing is sent.
        for (String raw : config.yaml().getStringList("messages." + key)) {
            target.sendMessage(Text.chat(first ? prefix() + raw : raw));
            first = false;
        }
    }
}
