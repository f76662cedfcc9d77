package priv.seventeen.artist.redact.blink

/** Prefixed lines on the server console. */
object BlinkLog {

    private var prefix = ""

    fun initPrefix() {
        prefix = "[${bukkitPlugin.name}] "
    }

    fun info(message: String) = console(message)

    fun success(message: String) = console(message)

    // The console shows plain text, so § colour codes are dropped.
    private fun console(message: String) = println((prefix + message).replace(COLOR_CODE, ""))

    private val COLOR_CODE = Regex("§.")
}
