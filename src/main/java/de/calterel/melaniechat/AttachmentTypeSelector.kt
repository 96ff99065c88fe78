package de.calterel.melaniechat

object AttachmentTypeSelector : (de.calterel.melaniechat.Attachment) -> CharSequence {
  public override fun invoke(it: de.calterel.melaniechat.Attachment): CharSequence = it.type
}
