/*
 * Sets term-length bounds counted in code points. Validate requires a minimum of at least 1 and a
 * maximum not below it.
 */
package priv.seventeen.artist.redact.config

import priv.seventeen.artist.redact.blink.config.BlinkSection
import priv.seventeen.artist.redact.blink.config.ConfigKey

class LearningSection : BlinkSection() {
    @field:ConfigKey("min-term-codepoints")
    var minTermCodepoints: Int = 2
    @field:ConfigKey("max-term-codepoints")
    var maxTermCodepoints: Int = 512
}
