/*
 * Static entry point for other plugins and Java callers. Each method looks up the RedactService
 * registered with Bukkit's services manager and forwards the call unchanged. Methods without an
 * enableCloud flag run locally and return at once, while the others return CompletableFutures.
 */
package priv.seventeen.artist.redact.api

import java.util.concurrent.CompletableFuture

import org.bukkit.Bukkit
import org.bukkit.plugin.RegisteredServiceProvider

object RedactAPI {

    @JvmStatic
    fun isAvailable(): Boolean = registration() != null

    @JvmStatic
    fun get(): RedactService {
        return registration()?.provider
            ?: error("Redact service is not available. Add depend/softdepend: Redact.")
    }

    @JvmStatic
    fun checkLocal(content: String): ModerationResult = get().checkLocal(content)

    @JvmStatic
    fun check(content: String, enableCloud: Boolean): CompletableFuture<ModerationResult> {
        return get().check(content, enableCloud)
    }

    // 便捷方法：仅本地全文判定。含云审核请使用 check / contains 的异步重载。
    @JvmStatic
    fun contains(content: String): Boolean = get().containsLocal(content)

    @JvmStatic
    fun contains(content: String, enableCloud: Boolean): CompletableFuture<Boolean> {
        return get().contains(content, enableCloud)
    }

    @JvmStatic
    fun sanitize(content: String): String = get().sanitizeLocal(content)

    /**
     * These overloads differ by the type of the second argument: a String replacement stays local
     * and synchronous, while a Boolean selects the asynchronous path.
     */
    @JvmStatic
    fun sanitize(content: String, replacement: String): String {
        return get().sanitizeLocal(content, replacement)
    }

    @JvmStatic
    fun sanitize(content: String, enableCloud: Boolean): CompletableFuture<String> {
        return get().sanitize(content, enableCloud)
    }

    @JvmStatic
    fun sanitize(
        content: String,
        enableCloud: Boolean,
        replacement: String
    ): CompletableFuture<String> {
        return get().sanitize(content, enableCloud, replacement)
    }

    /**
     * Looked up on every call rather than cached, so registration and unregistration by Bootstrap
     * take effect right away.
     */
    private fun registration(): RegisteredServiceProvider<RedactService>? {
        return try {
            Bukkit.getServicesManager().getRegistration(RedactService::class.java)
        } catch (_: IllegalStateException) {
            // Treated as no registered service.
            null
        }
    }

}
