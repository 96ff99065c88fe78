package de.calterel.melaniechat

/** Anhang einer Nachricht: type (z. B. "image") und data (data:-URL oder http-URL). */
data class Attachment(val type: String, val data: String)
