/* Stand-in for the Bukkit API's EventHandler, not the real one. */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /**
     * Skips the handler once an earlier one has cancelled the event.
     */
    boolean ignoreCancelled() default false;
}
