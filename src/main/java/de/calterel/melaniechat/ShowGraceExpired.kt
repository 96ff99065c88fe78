package de.calterel.melaniechat

/**
 * Opens the upgrade dialog with the chat_grace_expired string as its message.
 */
fun MainActivity.showGraceExpired() { showUpgradeDialog(getString(R.string.chat_grace_expired)) }
