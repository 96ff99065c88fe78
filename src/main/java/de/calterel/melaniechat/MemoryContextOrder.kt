package de.calterel.melaniechat

/** Neueste Chats zuerst. */
private fun memoryContextOrder(chats: List<Chat>): List<Chat> =
    chats.sortedByDescending { it.updated }
