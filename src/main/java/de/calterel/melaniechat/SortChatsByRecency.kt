package de.calterel.melaniechat

/** Chats in place nach letzter Änderung sortieren, neueste zuerst. */
fun sortChatsByRecency(chats: MutableList<Chat>) { chats.sortByDescending { it.updated } }
