// Stand-in for the Bukkit API (org.bukkit): only the members this plug-in calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        // A missing name, main or version becomes the string "null" here, whereas Bukkit's
        // constructor throws InvalidDescriptionException.
        this.name = String.valueOf(map.get("name"));
        this.main = String.valueOf(map.get("main"));
        this.version = String.valueOf(map.get("version"));
        this.depend = list(map.get("depend"));
        this.softDepend = list(map.get("softdepend"));
        this.commands = map.get("commands") instanceof Map ? (Map<String, Map<String, Object>>) map.get("commands") : new LinkedHashMap<>();
        this.permissions = map.get("permissions") instanceof Map ? (Map<String, Map<String, Object>>) map.get("permissions") : new LinkedHashMap<>();
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.main = main;
        this.version = version;
        this.depend = new ArrayList<>();
        this.softDepend = new ArrayList<>();
        this.commands = new LinkedHashMap<>();
        this.permissions = new LinkedHashMap<>();
    }

    private static List<String> list(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                out.add(String.valueOf(o));
            }
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public Map<String, Map<String, Object>> getPermissions() {
        return permissions;
    }
}
