/*
 * Stands in for the system in tests. Intents passed to startService are queued by Robolectric, and
 * run hands each to a ServiceController kept per class name, then idles every live looper. It
 * repeats while new starts appear. bind takes its binder from the same instance, so a bound client
 * and later starts reach one object. Every service created lives until after(), the rule's
 * teardown, destroys it.
 */
package com.garlevel.dua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part: starts each service that was asked for (one instance per class, created
 * on its first start or bind), and lets every looper run until nothing is left to do. As a rule,
 * it destroys them after the test, so their receivers go.
 */
public final class Services extends ExternalResource {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by the service's class name; a class is created once and reused for all
     * later starts and binds in the test.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * Grows across all starts, so each startCommand gets a distinct id, the first being 1.
     */
    private int startId;

    Services() {
        // AsyncTask work runs at once, and its result comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Hands each start asked for to its service and runs until all is idle, until no start is asked. */
    void run() {
        // A handled start, or code run while idling, can start further services, so the loop
        // repeats until the queue is still empty after idling.
        do {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                get(intent).withIntent(intent).startCommand(0, ++startId);
            }
            idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    @Override
    protected void after() {
        for (ServiceController<? extends Service> controller : started.values()) {
            controller.destroy();
        }
    }

    /** Binds as a client does: the system hands the connection the binder of the service. */
    void bind(Intent intent, ServiceConnection connection) {
        // The binder comes from calling onBind directly on the shared instance, so the client
        // talks to the same service object that run starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                get(intent).get().onBind(intent));
        app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Robolectric lists the bind as a start, too.
        shadowOf(app).getNextStartedService();
        // Running afterwards delivers the connection callback and any starts it causes.
        run();
    }

    private ServiceController<? extends Service> get(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = started.get(name);
        // On first use the service is built with the triggering intent and created; an unknown
        // class name fails the test with an AssertionError.
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            started.put(name, controller);
        }
        return controller;
    }

    /**
     * Works in passes, idling each looper that still has work; a pass can post work to another
     * looper, so it stops only after a pass finds all of them idle.
     */
    private static void idle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose thread has ended are skipped, since they can no longer run
                // anything.
                if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
        }
    }
}
