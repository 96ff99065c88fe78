/*
 * Fetches a profile's available models through the activity's shared API client.
 */
package de.calterel.melaniechat

fun MainActivity.fetchModelList(prof: Profile): List<ModelInfo> = api.fetchModels(prof)
