// Stand-in host: the scheduler (org.bukkit.scheduler.BukkitScheduler implementation).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main-thread tasks wait for a later tick() (never run inline); asynchronous tasks run on a daemon thread pool,
 * and awaitAsync() waits for them.
 */
public final class SchedulerImpl implements BukkitScheduler {
    private static final long AWAIT_LIMIT_MS = 120_000;

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<TaskImpl> queue = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool;
    private long currentTick;

    SchedulerImpl(Logger logger) {
        this.logger = logger;
        AtomicInteger threads = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StandIn Scheduler Thread - " + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    final class TaskImpl implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        TaskImpl(Plugin owner, Runnable runnable, boolean sync, long nextRun, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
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
            cancelTask(id);
        }

        void runNow() {
            try {
                runnable.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + id + " for " + (owner == null ? "?" : owner.getName())
                        + " generated an exception", t);
            }
        }
    }

    // ---- scheduling ----

    private TaskImpl queue(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        if (plugin == null || task == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        synchronized (queue) {
            TaskImpl impl = new TaskImpl(plugin, task, sync, currentTick + Math.max(1, delay), period);
            queue.add(impl);
            return impl;
        }
    }

    private TaskImpl submitAsync(Plugin plugin, Runnable task) {
        if (plugin == null || task == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        TaskImpl impl = new TaskImpl(plugin, task, false, 0, 0);
        submit(impl);
        return impl;
    }

    private void submit(TaskImpl impl) {
        synchronized (running) {
            running.add(pool.submit(impl::runNow));
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return queue(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return queue(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return queue(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return submitAsync(plugin, task);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return delay <= 0 ? submitAsync(plugin, task) : queue(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return queue(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return runTask(plugin, task).getTaskId();
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return runTaskLater(plugin, task, delay).getTaskId();
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (queue) {
            queue.removeIf(t -> {
                if (t.id == taskId) {
                    t.cancelled = true;
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            queue.removeIf(t -> {
                if (t.owner == plugin) {
                    t.cancelled = true;
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public boolean isQueued(int taskId) {
        synchronized (queue) {
            return queue.stream().anyMatch(t -> t.id == taskId);
        }
    }

    // ---- driving ----

    public long getCurrentTick() {
        synchronized (queue) {
            return currentTick;
        }
    }

    /** Advances one tick and runs the tasks due by then, in order of due tick and then of scheduling. */
    public void tick() {
        List<TaskImpl> due = new ArrayList<>();
        long now;
        synchronized (queue) {
            now = ++currentTick;
            for (TaskImpl task : queue) {
                if (task.nextRun <= now) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingLong((TaskImpl t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (TaskImpl task : due) {
            if (task.cancelled) {
                continue;
            }
            synchronized (queue) {
                if (task.period > 0) {
                    task.nextRun = now + task.period;
                } else {
                    queue.remove(task);
                }
            }
            if (task.sync) {
                task.runNow();
            } else {
                submit(task);
            }
        }
    }

    /** Waits until every asynchronous task submitted so far (and any they submit) has finished. */
    public void awaitAsync() {
        long deadline = System.currentTimeMillis() + AWAIT_LIMIT_MS;
        while (true) {
            List<Future<?>> pending;
            synchronized (running) {
                running.removeIf(Future::isDone);
                pending = new ArrayList<>(running);
            }
            if (pending.isEmpty()) {
                return;
            }
            for (Future<?> future : pending) {
                long left = deadline - System.currentTimeMillis();
                try {
                    future.get(Math.max(1, left), TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    throw new IllegalStateException("Asynchronous tasks still running after " + AWAIT_LIMIT_MS + " ms");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    // already logged by the task itself
                }
            }
        }
    }

    /** True while one-off tasks wait in the queue or asynchronous tasks run (repeating tasks do not count). */
    public boolean hasPendingWork() {
        synchronized (running) {
            running.removeIf(Future::isDone);
            if (!running.isEmpty()) {
                return true;
            }
        }
        synchronized (queue) {
            return queue.stream().anyMatch(t -> t.period == 0);
        }
    }

    void shutdown() {
        synchronized (queue) {
            for (TaskImpl task : queue) {
                task.cancelled = true;
            }
            queue.clear();
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
