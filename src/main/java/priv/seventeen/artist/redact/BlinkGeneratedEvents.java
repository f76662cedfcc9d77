/*
 * Removes every handler from the shared event manager and registers none.
 */
package priv.seventeen.artist.redact;

import priv.seventeen.artist.redact.blink.event.EventManager;

public class BlinkGeneratedEvents {

    public static void registerAll() {
        EventManager.INSTANCE.unregisterAll();
    }
}
