// Stand-in server (standin): the console launcher: boots the server with the plug-in and reads one action a line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.event.inventory.ClickType;
import standin.plugins.CitizensPlugin;
import standin.plugins.PlayerPointsPlugin;
import standin.plugins.RealisticSeasonsPlugin;
import standin.plugins.VaultPlugin;

public final class Launcher {
    private static final String USAGE = "java -jar stubs-server.jar [--dir DIR] [--with Vault,ProtocolLib,...] <plugin jar or classes folder>";
    private final Driver driver;
    private final Map<String, Integer> printed = new HashMap<>();

    private Launcher(Driver driver) {
        this.driver = driver;
    }

    public static void main(String[] args) throws Exception {
        File dir = new File("server");
        List<String> with = new ArrayList<>(List.of("ProtocolLib", "Vault"));
        File plugin = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) {
                dir = new File(args[++i]);
            } else if (args[i].equals("--with") && i + 1 < args.length) {
                with = new ArrayList<>(Arrays.asList(args[++i].split(",")));
                with.removeIf(String::isBlank);
            } else {
                plugin = new File(args[i]);
            }
        }
        if (plugin == null) {
            System.err.println("usage: " + USAGE);
            System.exit(2);
        }
        dir.mkdirs();
        Launcher launcher = new Launcher(Driver.boot(dir, plugin, with));
        launcher.loop();
    }

    /** Runs the ticks on this thread, 20 a second, and the console lines between them. */
    private void loop() throws InterruptedException {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (java.io.IOException ignored) {
                // standard input closed
            }
            lines.add("stop");
        }, "standin-console");
        reader.setDaemon(true);
        reader.start();
        driver.server().takeMainThread();
        long next = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (!run(line.trim())) {
                    return;
                }
                continue;
            }
            driver.tick(1);
            flush();
            next += 50_000_000L;
        }
    }

    /** Runs one console line; false after "stop". */
    private boolean run(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        System.out.println("> " + line);
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "stop":
                    driver.stop();
                    flush();
                    System.out.println("stopped");
                    return false;
                case "join":
                    driver.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
                    break;
                case "perm":
                    driver.perm(a[1], a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
                    break;
                case "console":
                    driver.console(line.substring("console".length()).trim());
                    break;
                case "money":
                    if (a.length > 2) {
                        VaultPlugin.setBalance(driver.server().getOfflinePlayer(a[1]), Double.parseDouble(a[2]));
                    }
                    System.out.println(a[1] + " has " + VaultPlugin.balance(driver.server().getOfflinePlayer(a[1])));
                    break;
                case "points":
                    if (a.length > 2) {
                        PlayerPointsPlugin.setPoints(Driver.uuid(a[1]), Integer.parseInt(a[2]));
                    }
                    System.out.println(a[1] + " has " + PlayerPointsPlugin.points(Driver.uuid(a[1])) + " points");
                    break;
                case "npc":
                    if (a[1].equals("spawn")) {
                        System.out.println("npc " + CitizensPlugin.spawn(a[2], new org.bukkit.Location(driver.server().world("world"),
                                Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]))));
                    } else {
                        CitizensPlugin.describeAll().forEach(System.out::println);
                    }
                    break;
                case "season":
                    RealisticSeasonsPlugin.setSeason(driver.server().world(a[1]), a[2]);
                    break;
                case "time":
                    driver.time(a[1], Long.parseLong(a[2]));
                    break;
                case "tick":
                    driver.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                    break;
                default:
                    player(a, line);
                    break;
            }
        } catch (RuntimeException e) {
            System.out.println("! " + e);
        }
        flush();
        return true;
    }

    private void player(String[] a, String line) {
        String name = a[0];
        String rest = line.substring(name.length()).trim();
        if (rest.startsWith("/")) {
            driver.command(name, rest);
            return;
        }
        switch (a[1]) {
            case "chat":
                driver.chat(name, rest.substring("chat".length()).trim());
                break;
            case "inv":
                driver.inv(name).forEach(System.out::println);
                break;
            case "click":
                driver.click(name, Integer.parseInt(a[2]), a.length > 3 ? ClickType.valueOf(a[3].toUpperCase()) : ClickType.LEFT);
                break;
            case "put":
                driver.put(name, Integer.parseInt(a[2]), Material.valueOf(a[3].toUpperCase()), a.length > 4 ? Integer.parseInt(a[4]) : 1);
                break;
            case "close":
                driver.close(name);
                break;
            case "give":
                driver.give(name, Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1);
                break;
            case "hand":
                driver.hand(name, Material.valueOf(a[2].toUpperCase()), a.length > 3 ? Integer.parseInt(a[3]) : 1);
                break;
            case "tp":
                driver.tp(name, a[2], Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]),
                        a.length > 6 ? Float.parseFloat(a[6]) : 0, a.length > 7 ? Float.parseFloat(a[7]) : 0);
                break;
            case "look":
                driver.look(name, Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                break;
            case "place":
                driver.place(name, Material.valueOf(a[2].toUpperCase()), Integer.parseInt(a[3]), Integer.parseInt(a[4]), Integer.parseInt(a[5]),
                        a.length > 6 ? BlockFace.valueOf(a[6].toUpperCase()) : null);
                break;
            case "sign":
                String[] signArgs = rest.substring("sign".length()).trim().split("\\s+", 4);
                driver.sign(name, Integer.parseInt(signArgs[0]), Integer.parseInt(signArgs[1]), Integer.parseInt(signArgs[2]),
                        signArgs.length > 3 ? signArgs[3].split("\\|", -1) : new String[0]);
                break;
            case "rightclick":
            case "leftclick":
                driver.click(name, Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), a[1].equals("rightclick"),
                        a.length > 5 && a[5].equalsIgnoreCase("sneak"));
                break;
            case "break":
                driver.breakBlock(name, Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                break;
            case "frame":
                System.out.println("frame " + driver.frame(name, Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]),
                        BlockFace.valueOf(a[5].toUpperCase())));
                break;
            case "interact":
                driver.interact(name, Integer.parseInt(a[2]), a.length > 3 && a[3].equalsIgnoreCase("sneak"));
                break;
            case "hit":
                driver.hit(name, Integer.parseInt(a[2]));
                break;
            case "drop":
                driver.drop(name);
                break;
            case "packets":
                driver.packets(name).forEach(System.out::println);
                break;
            default:
                System.out.println("? unknown action: " + line);
                break;
        }
    }

    /** Prints what each player was sent since the last flush. */
    private void flush() {
        for (StandinPlayer player : driver.server().players()) {
            List<String> messages = player.messages();
            int from = printed.getOrDefault(player.getName(), 0);
            for (int i = from; i < messages.size(); i++) {
                System.out.println("[to " + player.getName() + "] " + ChatColor.stripColor(messages.get(i)));
            }
            printed.put(player.getName(), messages.size());
        }
    }
}
