package com.nornevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Parcel;

import com.nornevo.gateway.GatewayStandIn;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, which Android itself would do and Robolectric does not: it grants the
 * manifest's permissions, binds and starts the manifest's services, and launches activities
 * from intents. The gateway stand-in runs in the same JVM, on the port the app's URLs use.
 */
public final class AppHost {
    private static GatewayStandIn gateway;
    private static final Map<ComponentName, Service> services = new HashMap<>();
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    public interface Use<T> {
        void run(T activity) throws Exception;
    }

    private AppHost() {
    }

    public static synchronized GatewayStandIn gateway() throws Exception {
        if (gateway == null) {
            gateway = GatewayStandIn.start(443);
        }
        return gateway;
    }

    /** The gateway goes out of reach, as when the device is offline; the next gateway() starts it again. */
    public static synchronized void offline() {
        if (gateway != null) {
            gateway.stop();
            gateway = null;
        }
    }

    /**
     * Grants the manifest's permissions and registers each of its services for binding. As on
     * Android, unbinding reports no disconnect, and spinners report a selection after layout.
     */
    public static void install() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        ShadowApplication shadow = shadowOf(app);
        shadow.grantPermissions(info.requestedPermissions);
        // Android reports a disconnection only when the service's process dies, never on unbind.
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        // The device's media player plays the app's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        services.clear();
        controllers.clear();
        for (ServiceInfo serviceInfo : info.services) {
            ComponentName name = new ComponentName(app, serviceInfo.name);
            Intent intent = new Intent().setComponent(name);
            Service service = Robolectric.buildService(
                    Class.forName(serviceInfo.name).asSubclass(Service.class), intent).create().get();
            services.put(name, service);
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** The intent that the launcher sends: the activity with the MAIN and LAUNCHER filter. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return main.setClassName(app, info.activityInfo.name);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Brings a launched activity back to the front once those started over it finished, as Android does. */
    public static void returnTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().resume();
    }

    /** The user leaves the activity: it pauses and stops. */
    public static void leave(Activity activity) {
        controllers.get(activity).pause().stop();
    }

    /** The activity, if launched, is closed for good, as Android closes it when its task ends. */
    public static void close(Activity activity) {
        if (controllers.containsKey(activity)) {
            controllers.get(activity).destroy();
        }
    }

    /** The device turns: Android saves the activity's state, then restores it in the new instance returned. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T rotate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) controllers.remove(activity);
        controllers.put(controller.recreate().get(), controller);
        return controller.get();
    }

    /**
     * Runs the activity that `from` started for a result: `from` stops while `user` acts on it,
     * then gets the result and comes back to the front, as Android does.
     */
    public static void forResult(Activity from, Use<Activity> user) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        ActivityController<?> caller = controllers.get(from);
        caller.pause().stop();
        Activity opened = launch(started.intent);
        user.run(opened);
        caller.restart();
        shadowOf(from).callOnActivityResult(started.requestCode, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        caller.resume();
    }

    /** Launches the activity that the given one started last, or returns null. */
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : launch(marshal(intent));
    }

    /** The intent as the started activity receives it: Android passes it through a parcel. */
    public static Intent marshal(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(AppHost.class.getClassLoader());
        return copy;
    }

    /**
     * Hands each started service its start command, as Android would. Robolectric lists bound
     * intents among the started ones; here only a start carries extras.
     */
    public static void runStartedServices() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            Service service = services.get(intent.getComponent());
            if (service != null && intent.getExtras() != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Runs services and the main looper until the condition holds, for at most 20 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(20);
        }
    }
}
