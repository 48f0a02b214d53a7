// Stand-in for DiscordSRV (github.scarsz.discordsrv): the plug-in; messages sent to a channel are recorded and printed.
package standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRVPlugin extends JavaPlugin {
    private final Map<String, TextChannel> channels = new ConcurrentHashMap<>();
    private final List<String> sent = new ArrayList<>();

    /** The channel with that id (named by its id), made on first use. */
    public TextChannel channel(String id) {
        return channels.computeIfAbsent(id, key -> new TextChannel() {
            @Override
            public String getId() {
                return key;
            }

            @Override
            public String getName() {
                return key;
            }
        });
    }

    /** Records a message sent to a channel and prints it as "[discord #channel] text". */
    public void send(TextChannel channel, String text) {
        String line = "[discord #" + channel.getName() + "] " + text;
        synchronized (sent) {
            sent.add(line);
        }
        System.out.println(line);
    }

    /** Every message sent so far, as printed. */
    public static List<String> messages() {
        DiscordSRVPlugin plugin = get();
        synchronized (plugin.sent) {
            return new ArrayList<>(plugin.sent);
        }
    }

    public static DiscordSRVPlugin get() {
        return StandinPlugins.loaded("DiscordSRV", DiscordSRVPlugin.class);
    }
}
