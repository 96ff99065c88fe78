package de.calterel.melaniechat

/** Modellliste eines Teilnehmer-Profils mit dessen Schlüssel über einen eigenen Client laden. */
private fun MainActivity.fetchParticipantModels(prof: Profile): List<ModelInfo> =
    ApiClient().fetchModels(prof.copy(apiKey = orKey(prof)))
