/*
 * Holds matcher options as a config section. Validate keeps max-reported-hits in 1..1000000,
 * delta-rebuild-threshold in 1..100000 and exact-cache-size in 1..5000000.
 */
package priv.seventeen.artist.redact.config

import priv.seventeen.artist.redact.blink.config.BlinkSection
import priv.seventeen.artist.redact.blink.config.ConfigKey

class MatcherSection : BlinkSection() {
    /**
     * The two boolean flags are not checked by validate.
     */
    @field:ConfigKey("case-sensitive")
    var caseSensitive: Boolean = false
    @field:ConfigKey("ignore-separators")
    var ignoreSeparators: Boolean = true
    @field:ConfigKey("max-reported-hits")
    var maxReportedHits: Int = 10000
    @field:ConfigKey("delta-rebuild-threshold")
    var deltaRebuildThreshold: Int = 512
    @field:ConfigKey("exact-cache-size")
    var exactCacheSize: Int = 250000
}
