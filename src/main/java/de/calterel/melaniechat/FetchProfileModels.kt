/*
 * Runs ApiClient().fetchModels for a profile on the IO dispatcher.
 */
package de.calterel.melaniechat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchProfileModels(prof: Profile): List<ModelInfo> =
        withContext(Dispatchers.IO) { ApiClient().fetchModels(prof) }
