/*
 * Orders chats by updated timestamp, newest first, by swapping the arguments to compareValues.
 */
package de.calterel.melaniechat

private class UpdatedDescComparator : java.util.Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int = compareValues(b.updated, a.updated)
}
