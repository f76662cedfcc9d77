/*
 * Holds the database connection and pool settings as a config section. Validate requires the host,
 * database name and username to be non-blank.
 */
package priv.seventeen.artist.redact.config

import priv.seventeen.artist.redact.blink.config.BlinkSection
import priv.seventeen.artist.redact.blink.config.ConfigKey

class DatabaseSection : BlinkSection() {
    var enabled: Boolean = true
    var host: String = "127.0.0.1"
    var port: Int = 3306
    var database: String = "arcartx"
    var username: String = "arcartx"
    var password: String = "arcartx"
    /**
     * Passed as query-string parameters; the default asks for UTF-8 and UTC.
     */
    var parameters: String = "useUnicode=true&characterEncoding=utf8&useSSL=false&serverTimezone=UTC"
    /**
     * Validate limits this to 1..32, the connection timeout to at least 250 ms and the sync
     * interval to at least 5 seconds.
     */
    @field:ConfigKey("pool-size")
    var poolSize: Int = 4
    @field:ConfigKey("connection-timeout-ms")
    var connectionTimeoutMs: Long = 5000
    @field:ConfigKey("sync-interval-seconds")
    var syncIntervalSeconds: Long = 30
}
