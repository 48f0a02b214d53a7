// Stand-in for DiscordSRV (github.scarsz.discordsrv, its bundled JDA): only the members this plug-in calls.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface TextChannel {
    String getId();

    String getName();
}
