// Stand-in server (standin): the console, which prints what it is sent.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

public class StandinConsole implements ConsoleCommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public List<String> messages() {
        return messages;
    }

    @Override
    public void sendMessage(String message) {
        // Bukkit's console logs through the server logger; this one records each message and
        // prints it to standard output with colour codes stripped.
        messages.add(message);
        System.out.println("[console] " + ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StandinConsole.this.sendMessage(TextComponent.toLegacyText(components));
            }
        };
    }
}
