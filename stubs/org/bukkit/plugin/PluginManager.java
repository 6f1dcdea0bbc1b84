/* Stand-in for the Bukkit API's PluginManager, not the real one: keeps listeners and fires events at them. */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler settings) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, settings));
            }
        }
        // A stable sort, so handlers of one priority keep their registration order.
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    /**
     * Runs the handlers that take this event, LOWEST first and MONITOR last, skipping those that
     * ignore cancelled events once it is cancelled.
     */
    public void callEvent(EntitySpawnEvent event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.settings().ignoreCancelled() && event.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not pass event to " + handler.method(), e);
            }
        }
    }
}
