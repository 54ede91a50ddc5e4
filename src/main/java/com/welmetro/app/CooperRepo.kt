/*
 * Builds Cooper test reference data from JSON once and keeps it until invalidate clears it. The
 * text comes from ContentCache if it parses, else from the bundled cooper.json asset, else an
 * empty object, so missing fields become empty strings and empty lists. normFor looks up a rating
 * row by sex and age on top of load.
 */
package com.welmetro.app

import android.content.Context
import org.json.JSONObject

object CooperRepo {
    private var cache: CooperInfo? = null
    fun invalidate() { cache = null }

    fun load(c: Context): CooperInfo {
        cache?.let { return it }
        // Cached text is used only if it parses as JSON; otherwise the bundled asset is read.
        val text = ContentCache.read(c, "cooper")
            ?.takeIf { runCatching { JSONObject(it) }.isSuccess }
            ?: runCatching { c.applicationContext.assets.open("cooper.json").bufferedReader().use { it.readText() } }.getOrNull()
        // If both sources fail, parsing "{}" yields an info with empty fields and lists.
        val o = runCatching { JSONObject(text ?: "{}") }.getOrElse { JSONObject() }
        val norms = buildList { o.optJSONArray("norms")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { n ->
                add(CooperNorm(
                    n.optString("sex"), n.optString("ageRange"),
                    n.optString("excellent"), n.optString("good"), n.optString("average"),
                    n.optString("belowAvg"), n.optString("poor")))
            }
        }}
        val variants = buildList { o.optJSONArray("variants")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { v ->
                add(CooperVariant(
                    v.optString("name"), v.optString("description"),
                    v.optString("howTo"), v.optString("scoring")))
            }
        }}
        val alts = buildList { o.optJSONArray("alternatives")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { x ->
                add(x.optString("name") to x.optString("relation"))
            }
        }}
        fun arr(name: String): List<String> =
            o.optJSONArray(name)?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
        val info = CooperInfo(
            o.optString("overview"),
            o.optString("howTo"),
            o.optString("equipment"),
            o.optString("vo2maxFormula"),
            arr("protocolTips"),
            norms,
            variants,
            alts,
            arr("improveTips"))
        cache = info
        return info
    }

    /** Найти норматив по полу и возрасту. */
    fun normFor(c: Context, sex: String, age: Int): CooperNorm? {
        // Any value starting with "ж" in either case, such as "Женский", maps to "ж"; everything
        // else, including empty, maps to "м".
        val s = if (sex.startsWith("ж", true)) "ж" else "м"
        // With overlapping brackets the first norm in file order wins.
        return load(c).norms.firstOrNull { it.sex == s && inBracket(age, it.ageRange) }
    }

    /** ageRange вроде "17–21", "45–49", "65+". */
    private fun inBracket(age: Int, range: String): Boolean {
        // En and em dashes become hyphens, so "17–21" splits like "17-21".
        val r = range.replace("–", "-").replace("—", "-").trim()
        return when {
            // For "65+" this means age 65 or more; an unparsable number gives false.
            r.endsWith("+") -> age >= r.dropLast(1).trim().toIntOrNull() ?: return false
            "-" in r -> {
                val parts = r.split("-")
                val a = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return false
                val b = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: return false
                // Both ends are inclusive: for "17–21", ages 17 and 21 match.
                age in a..b
            }
            else -> false
        }
    }
}
