package de.calterel.melaniechat

/** Angeheftete Chats zuerst. */
fun drawerOrder(chats: List<Chat>): List<Chat> =
    chats.sortedByDescending { it.pinned }
