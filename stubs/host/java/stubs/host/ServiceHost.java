// Stand-in for Android's service manager under Robolectric: there, startService() and stopService()
// only record their intents and no service runs. deliver() plays the system's part: it creates
// each service named by a recorded start once (onCreate), hands it every start intent in order
// (onStartCommand) and destroys it on stopService() or after stopSelf(). Called by the start and
// by tests (AppRule.waitUntil), never by the app.
package stubs.host;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import androidx.test.core.app.ApplicationProvider;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public final class ServiceHost {
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static int startId;

    private ServiceHost() {}

    /** Runs the starts and stops recorded since the last call; gives the number of intents handed on. */
    @SuppressWarnings("unchecked")
    public static int deliver() {
        ShadowApplication app = Shadows.shadowOf((Application) ApplicationProvider.getApplicationContext());
        int delivered = 0;
        Intent intent;
        while ((intent = app.getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            delivered++;
        }
        for (String name : running.keySet().toArray(new String[0])) {
            if (Shadows.shadowOf(running.get(name).get()).isStoppedBySelf()) destroy(name);
        }
        return delivered;
    }

    /** The running instance of the service class, or null. */
    public static <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> service = running.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /** Destroys every running service, as when the app's process ends. */
    public static void reset() {
        for (String name : running.keySet().toArray(new String[0])) destroy(name);
    }

    private static void destroy(String name) {
        ServiceController<? extends Service> service = running.remove(name);
        if (service != null) service.destroy();
    }
}
