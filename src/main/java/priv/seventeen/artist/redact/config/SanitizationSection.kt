/*
 * Holds the replacement text as a config section; validate does not check it.
 */
package priv.seventeen.artist.redact.config

import priv.seventeen.artist.redact.blink.config.BlinkSection

class SanitizationSection : BlinkSection() {
    var replacement: String = "喵喵喵"
}
