// Stand-in for the Capacitor host: the least part of it that loads plug-ins, calls their
// @PluginMethods with JSON, delivers their events and tears them down. No WebView.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {

    private final Context context;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public Bridge(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Creates the plug-in, registers it under its @CapacitorPlugin name and calls its load(). */
    public <T extends Plugin> T registerPlugin(Class<T> pluginClass) {
        try {
            T plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.initialize(this);
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + pluginClass, e);
        }
    }

    /** Calls a @PluginMethod by name; the returned call holds its answer once it is done. */
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("No plug-in " + pluginName);
        PluginCall call = new PluginCall(data);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException(methodName + " is not a @PluginMethod");
            }
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No method " + pluginName + "." + methodName, e);
        }
        return call;
    }

    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(pluginName + "." + eventName, k -> new ArrayList<>()).add(listener);
    }

    void dispatch(Plugin plugin, String eventName, JSObject data) {
        String name = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
        for (Consumer<JSObject> listener : listeners.getOrDefault(name + "." + eventName, List.of())) {
            listener.accept(data);
        }
    }

    /** The host is torn down: every plug-in gets handleOnDestroy. */
    public void destroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
