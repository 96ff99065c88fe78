package de.calterel.melaniechat

class UpdatedBeforeMonth(private val month: Long) : ((Chat) -> Boolean) {
    /**
     * Strictly older than the cutoff; a chat updated exactly at month does not match.
     */
    override fun invoke(it: Chat): Boolean = it.updated < month
}
