package priv.seventeen.artist.redact.blink.config

/** A nested mapping of a BlinkConfig, loaded into the fields of its subclass. */
abstract class BlinkSection
