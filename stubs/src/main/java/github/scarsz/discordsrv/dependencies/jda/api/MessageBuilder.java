// Stand-in for DiscordSRV (github.scarsz.discordsrv, its bundled JDA): only the members this plug-in calls.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;

public class MessageBuilder {
    private final String content;

    public MessageBuilder(EmbedBuilder embed) {
        // The embed text becomes raw content here; JDA keeps embeds out of a message's raw
        // content.
        this.content = embed.text();
    }

    public Message build() {
        String text = content;
        return () -> text;
    }
}
