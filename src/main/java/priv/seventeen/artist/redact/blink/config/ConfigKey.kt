package priv.seventeen.artist.redact.blink.config

/** The YAML key of a config field; without it the field's own name is the key. */
@Target(AnnotationTarget.FIELD)
annotation class ConfigKey(val value: String)
