/*
 * The contract that ModerationEngine meets for Bootstrap's registration. Each operation has a
 * synchronous local-only form and an asynchronous form that takes an enableCloud flag. The
 * sanitize variants can also take a replacement string.
 */
package priv.seventeen.artist.redact.api

import java.util.concurrent.CompletableFuture

interface RedactService {

    fun containsLocal(content: String): Boolean

    fun contains(content: String, enableCloud: Boolean): CompletableFuture<Boolean>

    fun checkLocal(content: String): ModerationResult

    fun check(content: String, enableCloud: Boolean): CompletableFuture<ModerationResult>

    fun sanitizeLocal(content: String): String

    fun sanitizeLocal(content: String, replacement: String): String

    fun sanitize(content: String, enableCloud: Boolean): CompletableFuture<String>

    fun sanitize(
        content: String,
        enableCloud: Boolean,
        replacement: String
    ): CompletableFuture<String>

}
