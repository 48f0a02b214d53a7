// Stand-in for DiscordSRV (github.scarsz.discordsrv, its bundled JDA): only the members this plug-in calls.
package github.scarsz.discordsrv.dependencies.jda.api;

import java.awt.Color;
import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;

public class EmbedBuilder {
    private final List<String> fields = new ArrayList<>();
    private String title;
    private Color color;
    private String thumbnail;
    private TemporalAccessor timestamp;

    public EmbedBuilder setColor(Color color) {
        this.color = color;
        return this;
    }

    public EmbedBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The inline flag is ignored in this stub; in JDA it decides whether the field is shown beside
     * its neighbours.
     */
    public EmbedBuilder addField(String name, String value, boolean inline) {
        fields.add(name + ": " + value);
        return this;
    }

    public EmbedBuilder setThumbnail(String url) {
        this.thumbnail = url;
        return this;
    }

    public EmbedBuilder setTimestamp(TemporalAccessor temporal) {
        this.timestamp = temporal;
        return this;
    }

    /** The embed as one line of text: title, fields, thumbnail, colour and time. */
    String text() {
        StringBuilder text = new StringBuilder("[embed] ").append(title == null ? "" : title);
        fields.forEach(field -> text.append(" | ").append(field));
        if (thumbnail != null) {
            text.append(" | thumbnail: ").append(thumbnail);
        }
        if (color != null) {
            text.append(String.format(" | color: #%06X", color.getRGB() & 0xFFFFFF));
        }
        if (timestamp != null) {
            text.append(" | ").append(Instant.from(timestamp));
        }
        return text.toString();
    }
}
