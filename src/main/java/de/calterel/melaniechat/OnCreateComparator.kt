package de.calterel.melaniechat

/** Chats in place nach letzter Änderung sortieren, neueste zuerst. */
private fun sortChatsByRecency(chats: MutableList<Chat>) { chats.sortByDescending { it.updated } }
