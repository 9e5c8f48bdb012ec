/*
 * Chat text: colour codes, {key} placeholders and clickable lines.
 */
package net.beltaza.deathmessages.lib.text;

import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public final class Text {

    private Text() {
    }

    /** Turns &amp; colour codes into the chat's own. */
    public static String chat(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** Fills each {key} with the map's value. */
    public static String apply(String text, Map<String, String> values) {
        String out = text;
        for (Map.Entry<String, String> value : values.entrySet()) {
            out = out.replace("{" + value.getKey() + "}", value.getValue());
        }
        return out;
    }

    /** The text without colour codes of either kind, for the console. */
    public static String strip(String text) {
        return ChatColor.stripColor(chat(text));
    }

    /** Sends the coloured line with a command run on click and a text shown on hover, each where given. */
    public static void sendClickable(Player player, String line, String click, String hover) {
        BaseComponent component = TextComponent.fromLegacy(chat(line));
        if (click != null) {
            component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, click));
        }
        if (hover != null) {
            component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(TextComponent.fromLegacy(chat(hover)))));
        }
        player.spigot().sendMessage(component);
    }
}
