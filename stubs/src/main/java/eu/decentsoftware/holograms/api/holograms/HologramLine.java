// Stand-in for DecentHolograms (eu.decentsoftware.holograms): only the members this plug-in calls.
package eu.decentsoftware.holograms.api.holograms;

public class HologramLine {
    private final String text;

    public HologramLine(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
