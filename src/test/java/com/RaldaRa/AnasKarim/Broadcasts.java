/*
 * Listens on LocalBroadcastManager for the given actions and keeps every intent it receives.
 * count, await and until idle the main looper, which is where those broadcasts are delivered, and
 * they poll up to a deadline. runNextStartedService pops the next intent from Robolectric's
 * started-service queue and then builds, creates and starts that service, because Robolectric
 * records startService calls without running them.
 */
package com.RaldaRa.AnasKarim;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records the local broadcasts of the given actions, and runs what the services start. */
class Broadcasts extends BroadcastReceiver {
    /**
     * Filled in order of arrival; await returns the first match, and tests clear the list to
     * ignore earlier broadcasts.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if all of its categories are in the filter, so adding DEFAULT
        // lets broadcasts that carry that category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    /**
     * Drops the LocalBroadcastManager singleton, which outlives a Robolectric test together with
     * the receivers of that test's services. Called before each test.
     */
    static void reset() throws ReflectiveOperationException {
        // Clearing the static field makes the next getInstance build a new manager that has no
        // receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** How many broadcasts of the action have arrived once the main looper is idle. */
    int count(String action) {
        // Idling runs the messages queued on the main looper, and that is when pending local
        // broadcasts reach onReceive.
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (Intent intent : received) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once the deadline has passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives background work time to post its broadcasts between idles.
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    /** The first broadcast of the action, once it has come. */
    Intent await(String action) {
        until(() -> count(action) > 0);
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        // Not reached after until has returned, because count has already found a match.
        throw new AssertionError(action);
    }

    /** Starts the next service the app started, the way Android would. */
    static ServiceController<? extends Service> runNextStartedService() throws ClassNotFoundException {
        // Popping the intent means each started service is run only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("a service was started", intent != null);
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // create runs onCreate before the start command, in the order Android uses.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }
}
