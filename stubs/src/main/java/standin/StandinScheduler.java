// Stand-in server (standin): the scheduler, a main-thread tick queue and an async pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandinScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger(1);
    private final List<Task> syncTasks = new CopyOnWriteArrayList<>();
    private final List<Task> asyncTasks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "standin-async");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;

    /** One server tick: runs every main-thread task that is due. */
    public void tick() {
        tick++;
        for (Task task : syncTasks) {
            if (task.cancelled) {
                syncTasks.remove(task);
            } else if (task.nextRun <= tick) {
                task.runSafely();
                if (task.period <= 0) {
                    task.cancelled = true;
                    syncTasks.remove(task);
                } else {
                    task.nextRun = tick + task.period;
                }
            }
        }
    }

    public long currentTick() {
        return tick;
    }

    /** Stops the async pool, waiting a little for running work. */
    public void shutdown() {
        asyncPool.shutdownNow();
        try {
            asyncPool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Task sync(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, true, period);
        task.nextRun = tick + Math.max(1, delay);
        syncTasks.add(task);
        return task;
    }

    private Task async(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, false, period);
        asyncTasks.add(task);
        long delayMs = Math.max(0, delay) * 50;
        if (period > 0) {
            // Delays and periods run on wall-clock time at 50 ms a tick, whether or not tick() is
            // called, unlike Bukkit, which starts async tasks from the main thread's tick.
            task.future = asyncPool.scheduleAtFixedRate(task::runSafely, delayMs, period * 50, TimeUnit.MILLISECONDS);
        } else {
            task.future = asyncPool.schedule(() -> {
                task.runSafely();
                asyncTasks.remove(task);
            }, delayMs, TimeUnit.MILLISECONDS);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return async(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return sync(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return async(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period is raised to 1, so the task repeats every tick, unlike Bukkit, which
        // treats a period below -1 as -1 and runs the task once.
        return sync(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return async(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> callable) {
        FutureTask<T> future = new FutureTask<>(callable);
        // On the main thread the callable runs at once, unlike Bukkit, which always queues it for
        // a later tick.
        if (Bukkit.isPrimaryThread()) {
            future.run();
        } else {
            sync(plugin, future, 0, -1);
        }
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        for (Task task : all()) {
            if (task.id == taskId) {
                task.cancel();
            }
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : all()) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    private List<Task> all() {
        List<Task> all = new ArrayList<>(syncTasks);
        all.addAll(asyncTasks);
        return all;
    }

    private final class Task implements BukkitTask {
        private final int id = ids.getAndIncrement();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private volatile boolean cancelled;
        private long nextRun;
        private Future<?> future;

        private Task(Plugin owner, Runnable runnable, boolean sync, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        private void runSafely() {
            if (cancelled) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable t) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + id + " for " + (owner == null ? "?" : owner.getName()) + " generated an exception", t);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            syncTasks.remove(this);
            asyncTasks.remove(this);
            if (future != null) {
                future.cancel(false);
            }
        }
    }
}
