package de.calterel.melaniechat

/** Angeheftete Chats zuerst. */
private fun drawerOrder(chats: List<Chat>): List<Chat> =
    chats.sortedByDescending { it.pinned }
