package de.calterel.melaniechat

/**
 * Lets any exception from the API call reach the caller.
 */
private fun MainActivity.fetchModelList(prof: Profile): List<ModelInfo> = api.fetchModels(prof)
