/*
 * Keeps a YAML messages file in step with the Message and Message.MessageList enum constants. On
 * an empty file, load writes every default and returns. Otherwise it adds defaults only for
 * missing keys and rewrites the file with plain messages sorted by key followed by list messages
 * sorted by key. loadMessages then copies each value into its enum constant and drops keys that
 * match no constant. Each save failure is rethrown as a RuntimeException.
 */
package me.pm2.infiniteshops.utils.filehandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.interfaces.files.FileHandler;

import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageHandlers {
    private final File file;
    private final YamlConfiguration yml;

    public MessageHandlers(FileHandler handler) {
        // The handler's configuration must be a YamlConfiguration, or this cast throws
        // ClassCastException.
        this.yml = (YamlConfiguration) handler.get();
        this.file = handler.getDataFile();
        this.load();
    }

    public void load() {
        // Sorting by enum name fixes the order in which defaults are added, so a freshly written
        // file lists plain messages and then list messages, each in enum-name order.
        List<Message> messages = Arrays.stream(Message.values()).sorted(Comparator.comparing(Enum::name)).collect(Collectors.toList());
        List<Message.MessageList> listMessages = Arrays.stream(Message.MessageList.values()).sorted(Comparator.comparing(Enum::name)).collect(Collectors.toList());

        // This branch saves and returns before the sorting pass and before loadMessages, so the
        // enum values are not updated from the file on this call.
        if (this.yml.getValues(false).isEmpty()) {
            for (Message message : messages) {
                this.yml.set(message.nameFormatted(), message.getDefaultMsg());
            }

            for (Message.MessageList message : listMessages) {
                this.yml.set(message.nameFormatted(), message.getDefaultMessage());
            }

            try {
                this.yml.save(this.file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            return;
        }

        // Keys already present keep their value even when it differs from the default; only
        // missing keys are added.
        for (Message message : messages) {
            if (this.yml.get(message.nameFormatted()) == null) {
                this.yml.set(message.nameFormatted(), message.getDefaultMsg());
            }
        }

        for (Message.MessageList message : listMessages) {
            if (this.yml.get(message.nameFormatted()) == null) {
                this.yml.set(message.nameFormatted(), message.getDefaultMessage());
            }
        }

        try {
            this.yml.save(this.file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Map<String, Object> objectsString = new HashMap<>();
        Map<String, Object> objectsMap = new HashMap<>();

        // Every top-level key is removed and its value parked in one of two maps, lists in one and
        // everything else in the other. Re-adding them below sets the saved order: string keys b
        // and a plus list key c come back as a, b, c.
        for (Map.Entry<String, Object> values : this.yml.getValues(false).entrySet()) {
            if (List.class.isAssignableFrom(values.getValue().getClass())) {
                objectsMap.put(values.getKey(), values.getValue());
            } else objectsString.put(values.getKey(), values.getValue());
            this.yml.set(values.getKey(), null);
        }

        LinkedHashMap<String, Object> objStr = objectsString.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
        LinkedHashMap<String, Object> objMap = objectsMap.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));


        // Plain values are re-added before lists, so in the saved file all single-line messages
        // come before the list messages.
        objStr.forEach(((MemorySection) this.yml)::set);
        objMap.forEach(((MemorySection) this.yml)::set);


        try {
            this.yml.save(this.file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.loadMessages();
    }

    private void loadMessages() {
        for (Map.Entry<String, Object> o : this.yml.getValues(false).entrySet()) {
            // List values are looked up as MessageList keys and all other values as Message keys.
            // A key whose lookup throws IllegalArgumentException is removed from the file instead
            // of failing the load.
            if (List.class.isAssignableFrom(o.getValue().getClass())) {
                Message.MessageList messageList;
                try {
                    messageList = Message.MessageList.value(o.getKey());
                } catch (IllegalArgumentException e) {
                    this.yml.set(o.getKey(), null);
                    continue;
                }
                messageList.setMessage((List<String>) o.getValue());
            } else {
                Message message;
                try {
                    message = Message.value(o.getKey());
                } catch (IllegalArgumentException e) {
                    this.yml.set(o.getKey(), null);
                    continue;
                }
                message.setMsg(o.getValue().toString());
            }
        }
        // This save writes the removal of any unrecognised keys back to disk.
        try {
            this.yml.save(this.file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
