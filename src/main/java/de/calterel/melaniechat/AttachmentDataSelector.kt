/*
 * Function object returning an attachment's data as a CharSequence.
 */
package de.calterel.melaniechat

object AttachmentDataSelector : (Attachment) -> CharSequence {
  override fun invoke(it: Attachment): CharSequence = it.data
}
