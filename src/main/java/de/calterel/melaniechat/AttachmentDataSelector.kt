package de.calterel.melaniechat

object AttachmentDataSelector : (de.calterel.melaniechat.Attachment) -> CharSequence {
  public override fun invoke(it: de.calterel.melaniechat.Attachment): CharSequence = it.data
}
