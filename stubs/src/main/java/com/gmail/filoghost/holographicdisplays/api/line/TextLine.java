// Stand-in for HolographicDisplays 2 (com.gmail.filoghost.holographicdisplays): only the members this plug-in calls.
package com.gmail.filoghost.holographicdisplays.api.line;

public interface TextLine extends HologramLine {
    String getText();

    void setText(String text);
}
