package com.elvolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the app under Robolectric, which records startService and bindService
 * but runs no service itself: external storage is mounted, AudioCacheService is created and
 * registered for bindService, and each started intent is handed to its service (one instance a
 * class, created on first use, as Android keeps it) while the main looper runs what the services'
 * threads post to it. Shared by the tests and the start command's launcher.
 */
public class ServiceHost {
    private static final long TIMEOUT_MILLIS = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services =
        new HashMap<Class<?>, ServiceController<? extends Service>>();
    private final List<Intent> received = new ArrayList<Intent>();
    private int startId;

    public ServiceHost() {
        // Robolectric keeps static fields across tests: drop the last test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
            cache.onBind(new Intent(app, AudioCacheService.class)));
    }

    /**
     * The running instance of a service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /**
     * Records the local broadcasts of these actions from now on, for await.
     */
    public ServiceHost listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return this;
    }

    /**
     * Runs the services until a recorded broadcast of this action arrives and takes it off the
     * record; fails after ten seconds.
     */
    public Intent await(String action) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            step();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    received.remove(intent);
                    return intent;
                }
            }
            pause();
        }
        throw new AssertionError("no broadcast " + action);
    }

    /**
     * Runs the services until nothing is started or posted for a fifth of a second.
     */
    public void settle() {
        int quiet = 0;
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (quiet < 20 && System.currentTimeMillis() < end) {
            quiet = step() ? 0 : quiet + 1;
            pause();
        }
    }

    /**
     * Hands each started intent to its service and runs the main looper; true if anything ran.
     */
    private boolean step() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric lists bindService's intent (no action) among the started ones.
                if (cls == AudioCacheService.class && intent.getAction() == null) {
                    continue;
                }
                service(cls);
                services.get(cls).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ran = true;
        }
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            ran = true;
        }
        return ran;
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
