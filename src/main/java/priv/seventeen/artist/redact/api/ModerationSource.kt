/*
 * Which checker produced a hit: local dictionary, cloud exact cache, or Baidu cloud.
 */
package priv.seventeen.artist.redact.api

enum class ModerationSource {
    LOCAL_DICTIONARY,
    CLOUD_EXACT_CACHE,
    BAIDU_CLOUD
}
