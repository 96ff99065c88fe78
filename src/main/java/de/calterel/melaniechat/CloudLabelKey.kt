package de.calterel.melaniechat

/** Sort transform that keys cloud image models by their label. */
internal object CloudLabelKey : (ImageActivity.CloudImg) -> Comparable<*> {
    /**
     * Secondary sort key. It orders models of equal price by label.
     */
    override fun invoke(it: ImageActivity.CloudImg): Comparable<*> = it.label
}
