// Stand-in host: the scheduler (org.bukkit.scheduler.BukkitScheduler implementation).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

// Main-thread tasks wait for a later tick(); asynchronous tasks run on a thread pool, awaitAsync() waits for them.
public final class SchedulerImpl implements BukkitScheduler {
    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<TaskImpl> queue = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private long currentTick;

    SchedulerImpl(Logger logger) {
        this.logger = logger;
    }

    final class TaskImpl implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        TaskImpl(Plugin owner, Runnable runnable, long nextRun, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        void runNow() {
            try {
                runnable.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    // ---- scheduling ----

    private TaskImpl queue(Plugin plugin, Runnable task, long delay, long period) {
        synchronized (queue) {
            TaskImpl impl = new TaskImpl(plugin, task, currentTick + Math.max(1, delay), period);
            queue.add(impl);
            return impl;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return queue(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return queue(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The task is never queued, so cancelTask and cancelTasks cannot reach it; Bukkit can
        // still cancel an async task that has not yet started.
        TaskImpl impl = new TaskImpl(plugin, task, 0, 0);
        synchronized (running) {
            running.add(pool.submit(impl::runNow));
        }
        return impl;
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return runTaskLater(plugin, task, delay).getTaskId();
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1, negatives included, repeats every tick here, whereas Bukkit runs a
        // task with a negative period only once.
        return queue(plugin, task, delay, Math.max(1, period)).getTaskId();
    }

    @Override
    public void cancelTask(int taskId) {
        cancel(t -> t.id == taskId);
    }

    public void cancelTasks(Plugin plugin) {
        cancel(t -> t.owner == plugin);
    }

    private void cancel(Predicate<TaskImpl> which) {
        synchronized (queue) {
            queue.removeIf(t -> which.test(t) && (t.cancelled = true));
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
            task.runNow();
        }
    }

    /** Waits until every asynchronous task submitted so far (and any they submit) has finished. */
    public void awaitAsync() {
        while (true) {
            Future<?> next;
            synchronized (running) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) {
                    return;
                }
                next = running.get(0);
            }
            try {
                next.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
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
        pool.shutdownNow();
    }
}
