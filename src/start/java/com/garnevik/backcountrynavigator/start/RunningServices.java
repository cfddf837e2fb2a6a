/*
 * Replaces the context's service start and stop so each app service is created and bound once,
 * kept by component in a shared map, sent start commands on the main looper, and destroyed on
 * stop.
 */
package com.garnevik.backcountrynavigator.start;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's services as Android runs them: startService creates the app's service if it does not
 * run (onStartCommand follows on the main looper), bindings of it reach that service, and
 * stopService destroys it. A binding with BIND_AUTO_CREATE of a service that does not run creates
 * it (robolectric.bindRealServices, set in pom.xml). Named in Start's @Config.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class RunningServices extends ShadowContextImpl {
    /**
     * Static so Start can look up the started service; an entry exists from the first start until
     * stopService.
     */
    static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    static int startId;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        // Robolectric's own recording of the start runs first; its result is returned only when
        // the intent does not resolve.
        ComponentName name = super.startService(intent);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null)
            return name;
        ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        ServiceController<? extends Service> service = running.get(component);
        if (service == null) {
            try {
                // create() runs the service's onCreate once; a manifest name with no class behind
                // it becomes an IllegalStateException.
                service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(component, service);
            // onBind is called once, with the first start's intent, and its binder is registered
            // for the component so later bindings receive it.
            IBinder binder = service.get().onBind(intent);
            if (binder != null)
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(component), component, binder);
        }
        final ServiceController<? extends Service> started = service;
        // Posted rather than called, so onStartCommand runs when the main looper next idles, as on
        // a device. The id counter is shared by all services and never reset, and the
        // pre-increment makes the first id 1.
        new Handler(Looper.getMainLooper()).post(() -> started.withIntent(intent).startCommand(0, ++startId));
        return component;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        ServiceController<? extends Service> service = info == null || info.serviceInfo == null ? null
                : running.remove(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        if (service != null)
            service.destroy();
        // True when either Robolectric or this map knew the service; a later start creates it
        // afresh.
        return super.stopService(intent) || service != null;
    }
}
