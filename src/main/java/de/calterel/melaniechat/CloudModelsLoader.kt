/*
 * Fetches the image-model list as JSON from the API, splits entries on the `:free` id suffix and
 * keeps the twenty paid entries with the largest `created` value. Free entries become items priced
 * 0.0, while paid ones take their price from pricePerImage and are dropped when it is null. The
 * merged list is sorted by price, then label.
 */
package de.calterel.melaniechat

import java.util.Locale

/**
 * Lädt die Liste der cloud-fähigen Image-Modelle von OpenRouter. Free-Modelle
 * via `:free` Suffix werden separat gelistet, vom Rest die 20 neuesten mit Preis;
 * alles zusammen wird nach Preis und Label sortiert.
 */
internal class CloudModelsLoader(private val activity: ImageActivity) {

    suspend fun run(): List<ImageActivity.CloudImg> {
        // Any Throwable becomes an empty list, the same result as a missing data array.
        return try {
            val arr = activity.httpGetJson(ApiClient.orBase(activity) + "/images/models")
                .optJSONArray("data") ?: return emptyList()
            val all = (0 until arr.length()).map { arr.getJSONObject(it) }
            val freeModels = all.filter { it.optString("id").endsWith(":free") }
            val payModels = all.filter { !it.optString("id").endsWith(":free") }
                .sortedWith(CreatedDescendingComparator()).take(20)

            val items = mutableListOf<ImageActivity.CloudImg>()
            // Free-Models zuerst
            freeModels.forEach { m ->
                items += ImageActivity.CloudImg(
                    m.getString("id"),
                    "⚡ ${m.optString("name")} — gratis",
                    0.0
                )
            }
            // Paid-Models mit Preis
            payModels.forEach { m ->
                val price = activity.pricePerImage(m.getString("id"))
                if (price != null) {
                    // Prices below one cent keep three decimals, so 0.004 prints as "0,004 $" and
                    // 0.04 as "0,04 $".
                    val priceStr = if (price < 0.01) "%.3f $".format(Locale.GERMANY, price)
                        else "%.2f $".format(Locale.GERMANY, price)
                    items += ImageActivity.CloudImg(
                        m.getString("id"),
                        "${m.optString("name")} — ab $priceStr",
                        price
                    )
                }
            }
            // Free items at 0.0 sort ahead of every priced item, and equal prices fall back to
            // label order.
            items.sortedWith(compareBy(CloudPriceKey, CloudLabelKey))
        } catch (_: Throwable) { emptyList() }
    }
}
