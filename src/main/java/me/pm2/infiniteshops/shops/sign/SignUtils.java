/*
 * Writes four color-formatted lines onto a sign block from any thread, reading the block state and
 * applying the update on the server's main thread; blocks that are not signs are ignored.
 */
package me.pm2.infiniteshops.shops.sign;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import me.pm2.infiniteshops.InfiniteShops;
import me.pm2.infiniteshops.utils.ColorUtils;
import me.pm2.infiniteshops.utils.managers.CompatibilityUtils;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public class SignUtils {
    public static void setSignLines(Block block, String[] lines) {
        Sign sign;
        // Off the main thread, callSyncMethod runs the state read there and get() blocks the
        // caller until it finishes; interruption or failure counts as no sign.
        if (Bukkit.isPrimaryThread()) {
            sign = (block.getState() instanceof Sign)? (Sign) block.getState() : null;
        } else {
            try {
                sign = (Sign) Bukkit.getScheduler().callSyncMethod(InfiniteShops.getInstance(),
                        (Callable<?>) () -> {
                            if (!(block.getState() instanceof Sign)) return null;
                            return block.getState();
                        }
                        ).get();
            } catch (InterruptedException | ExecutionException e) {
                sign = null;
            }
        }
        if (sign == null) return;
        // When CompatibilityUtils.hasSide reports sides, only the front is written; lines needs at
        // least four entries.
        if (CompatibilityUtils.hasSide(sign)) {
            SignSide signSide = sign.getSide(Side.FRONT);
            for (int i = 0; i < 4; i++)
                signSide.setLine(i, ColorUtils.format(lines[i]));
        } else {
            for (int i = 0; i < 4; i++)
                sign.setLine(i, ColorUtils.format(lines[i]));
        }

        // update(true, true) forces the change and applies physics; off the main thread it is
        // queued as a task, so the method returns before the sign changes.
        if (Bukkit.isPrimaryThread()) {
            sign.update(true, true);
        } else {
            Sign finalSign = sign;
            Bukkit.getScheduler().runTask(InfiniteShops.getInstance(),
                    ()-> finalSign.update(true, true));
        }
    }
}
