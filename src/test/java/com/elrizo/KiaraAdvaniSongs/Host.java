/*
 * Every wait in the tests goes through runUntil. It idles the main looper, hands each pending
 * started intent to one cached service instance per class, checks the condition, and polls every
 * 10 ms for up to ten seconds. Receivers added by listen append to the shared heard list, which
 * the await methods and the tests read.
 */
package com.elrizo.KiaraAdvaniSongs;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, for the tests and the start runner: external storage
 * mounted, each intent that the app starts delivered to its service (one instance a class, an
 * IntentService working on its own thread as on a device), binds of AudioCacheService answered,
 * and the main looper run. It also keeps the local broadcasts it is asked to listen for.
 */
final class Host {
    /**
     * Tests read and clear this list directly. The receivers that listen registers append to it
     * when the main looper delivers a broadcast.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> heard = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * One counter serves all services, so start ids rise from 1 across every onStartCommand call.
     */
    private int startId;

    Host() {
        // Robolectric keeps static fields between tests: the app's process starts afresh here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The binder comes from the single AudioCacheService instance in the map, so the bound
        // activity and the started intents reach the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
            service(AudioCacheService.class).onBind(null));
    }

    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            // buildService(...).create() runs onCreate once; later calls return that instance, so
            // its state carries over from one intent to the next.
            services.put(type, Robolectric.buildService(type).create().get());
        }
        return type.cast(services.get(type));
    }

    void listen(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each call registers a new receiver, so listening twice for one action records each of
        // its broadcasts twice.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    List<String> heardActions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Waits until a broadcast with the action was heard, and returns the first.
     */
    Intent await(final String action) throws Exception {
        runUntil(() -> heardActions().contains(action));
        // indexOf finds the first match, so an earlier broadcast with the same action wins over a
        // later one; clear heard first to wait for a new one.
        return heard.get(heardActions().indexOf(action));
    }

    /**
     * Waits until a broadcast with the action whose extra holds the value was heard: the same
     * answer to another request doesn't count.
     */
    void await(final String action, final String extra, final String value) throws Exception {
        runUntil(() -> {
            for (Intent intent : heard) {
                // Calling equals on value means an intent that lacks the extra gives null and
                // simply does not match.
                if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Delivers the started intents and runs the main looper until the condition holds.
     */
    void runUntil(Callable<Boolean> done) throws Exception {
        // The deadline uses the wall clock, not looper time, because IntentService work runs on
        // real background threads.
        final long end = System.currentTimeMillis() + 10000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // A service that is started may start others, so the queue is drained until empty. The
            // looper is idled after each call to deliver whatever that call posted.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric records a bind among the starts: the app binds AudioCacheService
                // with no action, and starts it with one.
                if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The failure lists every action heard so far, to show how far the flow got.
                throw new AssertionError("timed out; heard " + heardActions());
            }
            // The pause gives background threads time to progress between polls.
            Thread.sleep(10L);
        }
    }
}
