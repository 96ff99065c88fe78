/*
 * Function object returning an attachment's type as a CharSequence.
 */
package de.calterel.melaniechat

object AttachmentTypeSelector : (Attachment) -> CharSequence {
  override fun invoke(it: Attachment): CharSequence = it.type
}
