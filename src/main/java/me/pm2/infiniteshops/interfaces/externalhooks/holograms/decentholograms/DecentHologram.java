/*
 * Adapts a DecentHolograms hologram to the shared Hologram contract. The wrapped hologram is named
 * by this wrapper's id; each edit goes through DHAPI or the hologram's pages, then pushes an
 * update to every online player and saves. Moves rebuild the hologram from scratch at the new
 * location, carrying its text over.
 */
package me.pm2.infiniteshops.interfaces.externalhooks.holograms.decentholograms;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.HologramLine;
import eu.decentsoftware.holograms.api.holograms.HologramPage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.interfaces.externalhooks.holograms.Hologram;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class DecentHologram extends Hologram {

    private final String id;
    /**
     * Not final because recreate replaces it with a newly created hologram on each move.
     */
    private eu.decentsoftware.holograms.api.holograms.Hologram hologram;

    public DecentHologram(InfiniteShops instance, Location location) {
        super(instance, location);
        UUID uuid = UUID.randomUUID();
        this.id = uuid.toString();
        hologram = DHAPI.createHologram(uuid.toString(), location, true);
        hologram.setLocation(location);
        hologram.save();
        Bukkit.getOnlinePlayers().forEach(this::update);
    }

    public DecentHologram(InfiniteShops instance, String id, Location location) {
        super(instance, location);
        this.id = id;
        // Looks the name up in DecentHolograms and creates a hologram under it only when none
        // exists; either way it is then placed at the given location.
        boolean nullHolo = false;
        if (DHAPI.getHologram(id) == null) {
            nullHolo = true;
        }
        if (nullHolo) {
            hologram = DHAPI.createHologram(id, location, true);
        } else {
            hologram = DHAPI.getHologram(id);
        }
        assert hologram != null;
        hologram.setLocation(location);
        Bukkit.getOnlinePlayers().forEach(this::update);
    }

    @Override
    public void setLines(String... lines) {
        // Clearing first makes the result exactly the given lines; each addLine then refreshes and
        // saves, so n lines bring n updates and saves.
        clearLines();
        for (String line : lines) {
            addLine(line);
        }
    }

    /**
     * Public so it can also serve as the per-player refresh passed to forEach after every change.
     */
    public void update(Player player) {
        hologram.update(player);
    }

    @Override
    public void addLine(String line) {
        DHAPI.addHologramLine(hologram, line);
        Bukkit.getOnlinePlayers().forEach(this::update);
        hologram.save();
    }

    @Override
    public void setLine(int i, String line) {
        DHAPI.setHologramLine(hologram, i, line);
        Bukkit.getOnlinePlayers().forEach(this::update);
        hologram.save();
    }

    @Override
    public void delete() {
        if (hologram != null) {
            hologram.delete();
        }
    }

    @Override
    public void clearLines() {
        // Walks every page, so lines on any page are removed, not just the first.
        for (int i = 0; i < hologram.getPages().size(); i++) {
            // remove from the end so that indices of remaining lines stay valid
            for (int j = hologram.getPage(i).getLines().size() - 1; j >= 0; j--) {
                hologram.getPage(i).removeLine(j);
            }
        }
        hologram.save();
        Bukkit.getOnlinePlayers().forEach(this::update);
    }

    @Override
    public void move(double offset) {
        // Location.add shifts the stored location in place, and recreate reads that shifted field
        // when it rebuilds the hologram.
        hologram.setLocation(location.add(0, offset, 0));
        recreate();
        hologram.save();
        Bukkit.getOnlinePlayers().forEach(this::update);
    }

    @Override
    public void move(Location location) {
        // The field must be set before recreate, because recreate builds the new hologram at
        // this.location.
        this.location = location;
        recreate();
        hologram.save();
        Bukkit.getOnlinePlayers().forEach(this::update);
    }

    private void recreate() {
        // Lines are read before delete, since deleting removes them; getLines flattens every page
        // into one list, so pages of two and one lines reach the new hologram as three lines in
        // page order.
        List<String> lines = getLines();
        delete();
        hologram = DHAPI.createHologram(id, location, true, lines);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<String> getLines() {
        // Empty when no hologram is wrapped; otherwise texts are gathered page by page, then line
        // by line.
        List<String> lines = new ArrayList<>();
        if(hologram != null) {
            for (HologramPage hologramPage : hologram.getPages()) {
                for (HologramLine hologramLine : hologramPage.getLines()) {
                    lines.add(hologramLine.getText());
                }
            }
        }
        return lines;
    }

}
