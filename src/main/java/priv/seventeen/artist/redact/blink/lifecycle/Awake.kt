package priv.seventeen.artist.redact.blink.lifecycle

/** Runs the function at the stage; BlinkGeneratedLifeCycle is generated from these. */
@Target(AnnotationTarget.FUNCTION)
annotation class Awake(val value: LifeCycle)
