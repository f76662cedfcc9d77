/*
 * Holds the settings for the Baidu client as a config section. RedactSettings.validate checks
 * their ranges and, when enabled is true, also requires both keys and an enabled database section.
 */
package priv.seventeen.artist.redact.config

import priv.seventeen.artist.redact.blink.config.BlinkSection
import priv.seventeen.artist.redact.blink.config.ConfigKey

class BaiduSection : BlinkSection() {
    var enabled: Boolean = false
    /**
     * Base address of the token and censor endpoints.
     */
    var endpoint: String = "https://aip.baidubce.com"
    /**
     * Non-blank REDACT_BAIDU_API_KEY and REDACT_BAIDU_SECRET_KEY environment variables replace
     * these two keys during loadSettings.
     */
    @field:ConfigKey("api-key")
    var apiKey: String = ""
    @field:ConfigKey("secret-key")
    var secretKey: String = ""
    @field:ConfigKey("strategy-id")
    var strategyId: Long = 0
    @field:ConfigKey("connect-timeout-ms")
    var connectTimeoutMs: Long = 3000
    @field:ConfigKey("request-timeout-ms")
    var requestTimeoutMs: Long = 8000
    /**
     * Validate accepts 1024..20000, so the default of 19000 sits just under the upper limit.
     */
    @field:ConfigKey("max-request-bytes")
    var maxRequestBytes: Int = 19000
    @field:ConfigKey("max-chunks")
    var maxChunks: Int = 16
    @field:ConfigKey("chunk-overlap-codepoints")
    var chunkOverlapCodepoints: Int = 64
    @field:ConfigKey("worker-threads")
    var workerThreads: Int = 4
    @field:ConfigKey("queue-capacity")
    var queueCapacity: Int = 256
    @field:ConfigKey("fail-closed")
    var failClosed: Boolean = true
    /**
     * Validate rejects values below 5.
     */
    @field:ConfigKey("retry-interval-seconds")
    var retryIntervalSeconds: Long = 10
}
