/*
 * Looks up the profile's base URL again locally and yields null on failure.
 */
package de.calterel.melaniechat

suspend fun MainActivity.rediscoverBaseUrl(prof: Profile): String? =
    runCatching { LocalDiscovery.rediscover(prof.baseUrl) }.getOrNull()
