/*
 * Carries the numeric error code from a Baidu API error response.
 */
package priv.seventeen.artist.redact.cloud

internal class BaiduApiException(
    val errorCode: Long,
    message: String,
) : RuntimeException("Baidu API error $errorCode: $message")
