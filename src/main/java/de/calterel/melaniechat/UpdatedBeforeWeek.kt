package de.calterel.melaniechat

class UpdatedBeforeWeek(private val week: Long) : ((Chat) -> Boolean) {
    /**
     * Strictly older than the cutoff; a chat updated exactly at week does not match.
     */
    override fun invoke(it: Chat): Boolean = it.updated < week
}
