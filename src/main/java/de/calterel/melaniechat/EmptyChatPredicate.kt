/*
 * Matches chats with no messages, or with at most one message under the title "Neuer Chat".
 */
package de.calterel.melaniechat

object EmptyChatPredicate : ((Chat) -> Boolean) {
    override fun invoke(it: Chat): Boolean =
        it.messages.isEmpty() || (it.messages.size <= 1 && it.title == "Neuer Chat")
}
