/*
 * Shows the errors ChatUtils has collected to senders with the LOGGER permission. Single-line
 * errors are listed first, then multi-line ones, numbered by one running counter between a header
 * and a footer.
 */
package me.pm2.infiniteshops.commands.sub;

import java.util.List;

import me.pm2.infiniteshops.Message;
import me.pm2.infiniteshops.utils.ChatUtils;

import org.bukkit.command.CommandSender;

public class InfoSubCommand extends SubCommand {

    public InfoSubCommand() {
        super(
                "info",
                0,
                "&fUsage: &c/infiniteshops info",
                getPermission("LOGGER"),
                "i",
                "error",
                "errors"
        );
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "LOGGER")) {
            Message.sendMessage(sender, Message.NO_PERMISSION);
            return false;
        }
        if (ChatUtils.knownMessagesErrors.isEmpty() && ChatUtils.knownMessageError.isEmpty()) {
            Message.sendMessage(sender, Message.LOGGER_NO_ERRORS);
            return false;
        }
        Message.sendMessage(sender, Message.LOGGER_INFO_HEADER);
        // One counter runs through both loops. With two single errors and one multi-line error,
        // the ids are 1, 2 and 3.
        int lastId = 1;
        for (String s : ChatUtils.knownMessageError) {
            // Empty entries are skipped and use no id.
            if (s.isEmpty()) continue;
            Message.sendMessage(sender, Message.LOGGER_INFO, "%id%;"+lastId, "%message%;"+s);
            lastId++;
        }
        for (List<String> s : ChatUtils.knownMessagesErrors) {
            StringBuilder b = new StringBuilder();

            // Puts a literal backslash-n between lines and indents every line after the first by
            // four spaces. For ["a","b"] this gives "a\n    b".
            for (int i = 0; i < s.size(); i++) {
                if (i != 0) b.append("    ");
                b.append(s.get(i));
                if (i < s.size() - 1)
                    b.append("\\n");
            }
            Message.sendMessage(sender, Message.LOGGER_INFO_LIST, "%id%;"+lastId, "%messages%;"+b);
            lastId++;
        }
        Message.sendMessage(sender, Message.LOGGER_INFO_FOOTER);
        return false;
    }
}
