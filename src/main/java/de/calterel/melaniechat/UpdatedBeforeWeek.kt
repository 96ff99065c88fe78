package de.calterel.melaniechat

class UpdatedBeforeWeek(private val cutoff: Long) : ((Chat) -> Boolean) {
    /**
     * Strictly older than the cutoff; a chat updated exactly at the cutoff does not match.
     */
    override fun invoke(it: Chat): Boolean = it.updated < cutoff
}
