/*
 * A test makes one host, calls start or bind with an explicit intent, then calls runUntilQuiet
 * before checking results. start and bind share one controller per service class, made on first
 * use, so one service instance sees every intent until it stops itself. runUntilQuiet then
 * destroys it, and the next intent creates it anew. The constructor resets the broadcast singleton
 * and routes AsyncTasks to a counted thread that runUntilQuiet waits for.
 */
package com.ixbemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android's part for the app's services, under Robolectric: each service is created once and then
 * handed its intents, the intents that the app itself starts are handed on the same way, and a
 * service that stopped itself is destroyed once the app is quiet.
 */
final class ServiceHost {
    /**
     * Keyed by the service's class name; an entry is removed when its service is destroyed.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Static, so one thread serves every host, and tasks from all hosts run in order on it.
     */
    private static final ExecutorService ASYNC_TASK_THREAD = Executors.newSingleThreadExecutor();
    /**
     * Raised when a task is handed over, before it is queued, and lowered when it ends, even if it
     * throws. Zero therefore means no task is queued or running.
     */
    private final AtomicInteger asyncTasksLeft = new AtomicInteger();
    /**
     * Incremented before each startCommand, so ids start at 1 and never repeat within one host.
     */
    private int startId;

    /**
     * Each host is a new process: it drops the LocalBroadcastManager, with its receivers, that a
     * host before it left in the static field.
     */
    ServiceHost() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // With the static field null, the next getInstance call builds a fresh manager that
            // has no receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // AsyncTasks run one at a time on a thread of their own, as by default, and are counted
        // until done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasksLeft.incrementAndGet();
            ASYNC_TASK_THREAD.execute(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasksLeft.decrementAndGet();
                }
            });
        });
    }

    void start(Intent intent) {
        controller(intent).withIntent(intent).startCommand(0, ++startId);
    }

    IBinder bind(Intent intent) {
        // Calls onBind on the service directly, without Robolectric's bind lifecycle, and creates
        // the service first if needed.
        return controller(intent).get().onBind(intent);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Intent intent) {
        // The intent must name its component, because an implicit intent has none to look up here.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // create runs onCreate once, at this first use, before any intent is delivered.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No service " + name, e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /**
     * Returns when the main looper is idle, no service was started, no service thread or
     * AsyncTask has work left, and no service that stopped itself is left to destroy.
     */
    void runUntilQuiet() throws InterruptedException {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records the services the app starts instead of running them. Each one is
            // delivered here, and the loop begins again so its work is idled too.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                start(started);
                continue;
            }
            // Idles each service's worker looper so queued intents are handled; the main looper
            // was already idled above.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                } catch (IllegalStateException e) {
                    // The looper of a destroyed service has quit and takes no more work.
                }
            }
            // Tasks still on the AsyncTask thread may post to the main looper, so the loop waits
            // and goes round again.
            if (asyncTasksLeft.get() > 0) {
                Thread.sleep(5);
                continue;
            }
            // A worker may have posted to the main looper after it was idled above, which needs
            // another round.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                continue;
            }
            boolean destroyed = false;
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                // A service that called stopSelf is destroyed and dropped from the map, so a later
                // intent builds it anew.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    it.remove();
                    controller.destroy();
                    destroyed = true;
                }
            }
            // Destroying may post more work, so the loop returns only after a round that destroyed
            // nothing.
            if (!destroyed) {
                return;
            }
        }
    }
}
