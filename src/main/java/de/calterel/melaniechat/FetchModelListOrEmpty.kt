/*
 * Fetches a profile's models and turns any thrown failure into an empty list.
 */
package de.calterel.melaniechat

private fun MainActivity.fetchModelListOrEmpty(prof: Profile): List<ModelInfo> =
    runCatching { api.fetchModels(prof) }.getOrDefault(emptyList())
