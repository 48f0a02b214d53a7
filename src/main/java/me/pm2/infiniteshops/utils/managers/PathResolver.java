/*
 * Resolves each given name in turn against the parent of the plugin data folder. With no arguments
 * it returns that parent.
 */
package me.pm2.infiniteshops.utils.managers;

import java.nio.file.Path;

import me.pm2.infiniteshops.InfiniteShops;

public class PathResolver {

    public static Path resolvePath(String... toResolve) {
        Path path = InfiniteShops.getInstance().getDataFolder().toPath();
        path = path.getParent();
        for (String s : toResolve) {
            path = path.resolve(s);
        }
        return path;
    }

}
