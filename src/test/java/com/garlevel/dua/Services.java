package com.garlevel.dua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part: starts each service that was asked for (one instance per class, created
 * on its first start), and lets every looper run until nothing is left to do.
 */
final class Services {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private int startId;

    /** Runs until no service is asked for and every looper is idle. */
    void run() {
        for (Intent intent; ; ) {
            idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            get(intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The running service that the intent names, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Intent intent) {
        return (T) get(intent).get();
    }

    private ServiceController<? extends Service> get(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = started.get(name);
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

    static void idle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
        }
    }
}
