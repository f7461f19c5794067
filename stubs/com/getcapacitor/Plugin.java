// Stand-in for the Capacitor runtime's plug-in base class: context, events and permission aliases.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Plugin {

    private Bridge bridge;

    void initialize(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {}

    protected void handleOnDestroy() {}

    public Context getContext() {
        return bridge.getContext();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.dispatch(this, eventName, data);
    }

    /** GRANTED when the device holds every permission of the alias named in @CapacitorPlugin. */
    public PermissionState getPermissionState(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (!permission.alias().equals(alias)) continue;
            for (String name : permission.strings()) {
                if (getContext().checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                    return PermissionState.DENIED;
                }
            }
            return PermissionState.GRANTED;
        }
        return PermissionState.DENIED;
    }

    /** The device answers from its current grants, so the named callback runs at once. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        try {
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No permission callback " + callbackName, e);
        }
    }
}
