package de.calterel.melaniechat

/** Sort transform that keys cloud image models by ascending price. */
internal object CloudPriceKey : (ImageActivity.CloudImg) -> Comparable<*> {
    /**
     * Primary sort key. Free models carry 0.0, so they come first.
     */
    override fun invoke(it: ImageActivity.CloudImg): Comparable<*> = it.priceUsd
}
