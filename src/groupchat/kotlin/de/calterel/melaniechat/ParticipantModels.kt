/*
 * Loads a participant profile's models on the IO dispatcher and caches non-null results under the
 * participant id.
 */
package de.calterel.melaniechat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.loadParticipantModels(prof: Profile, pid: String): List<ModelInfo>? {
    val models =
        withContext(Dispatchers.IO) { loadModelsFor(prof, this@loadParticipantModels) }
    // A null load leaves any earlier cache entry for pid in place.
    if (models != null) groupModelCache[pid] = models
    return models
}
