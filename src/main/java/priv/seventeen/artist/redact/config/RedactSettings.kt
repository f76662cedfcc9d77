/*
 * Builds the root configuration on BlinkConfig with the name "config". It nests one object per
 * section. loadSettings reads the file, then lets environment variables override the Baidu keys.
 * It runs validate and, only if every check passes, stores the result as the shared instance.
 * getInstance works only after one loadSettings call has succeeded.
 */
package priv.seventeen.artist.redact.config

import priv.seventeen.artist.redact.blink.bukkitPlugin
import priv.seventeen.artist.redact.blink.config.BlinkConfig
import priv.seventeen.artist.redact.blink.config.ConfigKey

class RedactSettings : BlinkConfig(bukkitPlugin, "config") {
    @field:ConfigKey("server-id")
    var serverId: String = "server-1"

    var sanitization: SanitizationSection = SanitizationSection()

    var matcher: MatcherSection = MatcherSection()

    var database: DatabaseSection = DatabaseSection()

    var baidu: BaiduSection = BaiduSection()

    var learning: LearningSection = LearningSection()

    /**
     * Each require throws IllegalArgumentException, so the first failing check stops the load and
     * only its message is reported. serverId is measured with String.length, in UTF-16 units: a
     * 65-character id fails the first check.
     */
    fun validate() {
        require(serverId.isNotBlank() && serverId.length <= 64) { "server-id 必须为 1~64 个字符" }
        require(matcher.maxReportedHits in 1..1_000_000) { "matcher.max-reported-hits 必须在 1..1000000" }
        require(matcher.deltaRebuildThreshold in 1..100_000) { "matcher.delta-rebuild-threshold 必须在 1..100000" }
        require(matcher.exactCacheSize in 1..5_000_000) { "matcher.exact-cache-size 必须在 1..5000000" }
        require(database.host.isNotBlank()) { "database.host 不能为空" }
        require(database.port in 1..65535) { "database.port 无效" }
        require(database.database.isNotBlank()) { "database.database 不能为空" }
        require(database.username.isNotBlank()) { "database.username 不能为空" }
        require(database.poolSize in 1..32) { "database.pool-size 必须在 1..32" }
        require(database.connectionTimeoutMs >= 250) { "database.connection-timeout-ms 不能小于 250" }
        require(database.syncIntervalSeconds >= 5) { "database.sync-interval-seconds 不能小于 5" }
        require(baidu.connectTimeoutMs >= 250) { "baidu.connect-timeout-ms 不能小于 250" }
        require(baidu.requestTimeoutMs >= 500) { "baidu.request-timeout-ms 不能小于 500" }
        require(baidu.maxRequestBytes in 1024..20_000) { "baidu.max-request-bytes 必须在 1024..20000" }
        require(baidu.maxChunks in 1..1024) { "baidu.max-chunks 必须在 1..1024" }
        require(baidu.chunkOverlapCodepoints in 0..4096) { "baidu.chunk-overlap-codepoints 必须在 0..4096" }
        require(baidu.workerThreads in 1..32) { "baidu.worker-threads 必须在 1..32" }
        require(baidu.queueCapacity in 1..100_000) { "baidu.queue-capacity 必须在 1..100000" }
        require(baidu.retryIntervalSeconds >= 5) { "baidu.retry-interval-seconds 不能小于 5" }
        require(learning.minTermCodepoints >= 1) { "learning.min-term-codepoints 至少为 1" }
        // An equal min and max is allowed, for example 2 and 2.
        require(learning.maxTermCodepoints >= learning.minTermCodepoints) { "learning.max-term-codepoints 不能小于 min-term-codepoints" }
        // These checks run only when Baidu is enabled, so blank keys or a disabled database pass
        // while it is off.
        if (baidu.enabled) {
            require(baidu.apiKey.isNotBlank() && baidu.secretKey.isNotBlank()) {
                "启用百度审核时必须填写 baidu.api-key 与 baidu.secret-key"
            }
            require(database.enabled) { "启用百度审核时必须启用 MySQL，以保证命中持久化" }
        }
    }

    companion object {
        /**
         * Until loadSettings assigns this, getInstance throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: RedactSettings
        fun getInstance(): RedactSettings = instance

        fun loadSettings(): RedactSettings {
            val loaded = RedactSettings().also { it.load() }
            // Non-blank environment variables override the keys from the config file
            System.getenv("REDACT_BAIDU_API_KEY")?.takeIf { it.isNotBlank() }?.let {
                loaded.baidu.apiKey = it
            }
            System.getenv("REDACT_BAIDU_SECRET_KEY")?.takeIf { it.isNotBlank() }?.let {
                loaded.baidu.secretKey = it
            }
            // Validation runs after the overrides, so keys supplied only through the environment
            // still satisfy the key check. If it throws, instance is not reassigned and any
            // earlier instance stays in use.
            loaded.validate()
            instance = loaded
            return loaded
        }
    }
}
