package priv.seventeen.artist.redact.blink.lifecycle

/** LOAD in onLoad, ENABLE in onEnable, ACTIVE on the first tick after it, DISABLE in onDisable. */
enum class LifeCycle {
    LOAD,
    ENABLE,
    ACTIVE,
    DISABLE
}
