package priv.seventeen.artist.redact.blink.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

object LifeCycleManager {

    private class Hook(val stage: LifeCycle, val priority: Int, val action: Runnable, val name: String)

    private val hooks = CopyOnWriteArrayList<Hook>()

    fun register(stage: LifeCycle, priority: Int, action: Runnable, name: String) {
        hooks += Hook(stage, priority, action, name)
    }

    /** Runs the stage's hooks, lowest priority first. A failing hook stops the stage, named in the error. */
    fun trigger(stage: LifeCycle) {
        hooks.filter { it.stage == stage }.sortedBy { it.priority }.forEach { hook ->
            try {
                hook.action.run()
            } catch (failure: Exception) {
                throw IllegalStateException("${hook.name}: ${failure.message}", failure)
            }
        }
    }

    fun clear() = hooks.clear()
}
