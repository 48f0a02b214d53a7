// Stand-in for DiscordSRV (github.scarsz.discordsrv): only the members this plug-in calls.
package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import standin.plugins.DiscordSRVPlugin;

public final class DiscordUtil {
    private DiscordUtil() {
    }

    /** The text channel with that id. */
    public static TextChannel getTextChannelById(String channelId) {
        return DiscordSRVPlugin.get().channel(channelId);
    }

    public static void sendMessage(TextChannel channel, String message) {
        DiscordSRVPlugin.get().send(channel, message);
    }

    /**
     * allowMassPing is ignored here; in DiscordSRV it decides whether mass mentions may ping.
     */
    public static Message sendMessageBlocking(TextChannel channel, Message message, boolean allowMassPing) {
        DiscordSRVPlugin.get().send(channel, message.getContentRaw());
        return message;
    }
}
