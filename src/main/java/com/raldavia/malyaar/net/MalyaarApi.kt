package com.raldavia.malyaar.net

import org.json.JSONArray
import org.json.JSONObject

// Built-in pack list.
val FALLBACK_PACKS: List<Pack> = listOf(
    Pack("simple-1", "simple", 1, 99, 99, 0, "ساده ۱ ماهه"),
    Pack("simple-6", "simple", 6, 475, 594, 20, "ساده ۶ ماهه"),
    Pack("simple-12", "simple", 12, 772, 1188, 35, "ساده ۱ ساله"),
    Pack("premium-1", "premium", 1, 250, 250, 0, "پریمیوم ۱ ماهه"),
    Pack("premium-6", "premium", 6, 1200, 1500, 20, "پریمیوم ۶ ماهه"),
    Pack("premium-12", "premium", 12, 1950, 3000, 35, "پریمیوم ۱ ساله"),
)

fun JSONObject.putOptString(key: String, value: String?) {
    // Null or blank values are stored as JSON null, never as an empty string.
    if (value.isNullOrBlank()) put(key, JSONObject.NULL) else put(key, value)
}

/** Parses catalog entries, skipping those without an id. */
fun packsFromJsonArray(arr: JSONArray): List<Pack> {
    val res = ArrayList<Pack>()
    for (i in 0 until arr.length()) {
        // Entries that are not objects are skipped.
        val o = arr.optJSONObject(i) ?: continue
        val id = o.optString("id")
        if (id.isEmpty()) continue
        // Defaults example: {"id":"x","price_afn":99} gives months 1, fullPriceAfn 99, discountPct
        // 0, nameFa "x".
        res.add(
            Pack(
                id = id,
                plan = o.optString("plan", ""),
                months = o.optInt("months", 1),
                priceAfn = o.optInt("price_afn", 0),
                fullPriceAfn = o.optInt("full_price_afn", o.optInt("price_afn", 0)),
                discountPct = o.optInt("discount_pct", 0),
                nameFa = o.optString("name_fa", id),
            ),
        )
    }
    return res
}

/** Serialize a pack list to JSON. */
fun packsToJson(packs: List<Pack>): String {
    val arr = JSONArray().apply {
        packs.forEach { p ->
            put(
                JSONObject().apply {
                    put("id", p.id)
                    put("plan", p.plan)
                    put("months", p.months)
                    put("price_afn", p.priceAfn)
                    put("full_price_afn", p.fullPriceAfn)
                    put("discount_pct", p.discountPct)
                    put("name_fa", p.nameFa)
                },
            )
        }
    }
    // This wraps the list as {"packs": [...]}, the shape packsFromJson reads back.
    return JSONObject().apply { put("packs", arr) }.toString()
}

/** Parse a pack list back; null if absent, empty or corrupt. */
fun packsFromJson(text: String): List<Pack>? = try {
    // Text that is not JSON throws here and yields null.
    val root = JSONObject(text)
    val arr = root.optJSONArray("packs") ?: return null
    // An empty list also returns null, so it reads the same as a missing one.
    packsFromJsonArray(arr).takeIf { it.isNotEmpty() }
} catch (e: Exception) {
    null
}
