/*
 * Holds the live engine, volatile so enable and disable changes reach other threads.
 */
package priv.seventeen.artist.redact

internal object RedactRuntime {

    @Volatile
    var engine: ModerationEngine? = null
        internal set

}
