/*
 * Loads the supplement list and the pairwise interaction list once per process and serves them to
 * all callers from two shared fields. Each public reader goes through ensure, which parses only
 * while the list is empty. It prefers content stored by ContentCache under "supplements" and falls
 * back to the bundled supplements.json. invalidate empties both fields, so the next read parses
 * again. compat checks every pair in a set of ids against the interaction list.
 */
package com.welmetro.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Загрузка базы добавок из assets/supplements.json (или из кэша контент-обновления). */
object SuppRepo {
    /**
     * Assigned together with inter only after a full successful parse, so either both are null or
     * both are filled.
     */
    private var supps: List<Supp>? = null
    private var inter: List<Interaction>? = null

    /**
     * The non-null assertion relies on ensure having filled the fields just before.
     */
    fun supplements(c: Context): List<Supp> { ensure(c); return supps!! }
    fun interactions(c: Context): List<Interaction> { ensure(c); return inter!! }
    /**
     * Linear scan; ids are unique because parseInto drops repeats.
     */
    fun byId(c: Context, id: String): Supp? = supplements(c).firstOrNull { it.id == id }

    /** Сбросить кэш (после загрузки нового содержимого). */
    fun invalidate() { supps = null; inter = null }

    /** Все парные пересечения внутри набора id. */
    fun compat(c: Context, stack: Set<String>): List<Interaction> {
        // The set is turned into a list so pairs can be indexed; result order follows the set's
        // iteration order.
        val ids = stack.toList()
        val all = interactions(c)
        val out = mutableListOf<Interaction>()
        // Each unordered pair is visited once (j > i): for {x, y, z} it checks x-y, x-z and y-z.
        // An empty or single-id stack gives an empty list.
        for (i in ids.indices) for (j in i + 1 until ids.size) {
            val a = ids[i]; val b = ids[j]
            // Either orientation matches; if several interactions cover the same pair, only the
            // first in file order is returned.
            val hit = all.firstOrNull { (it.a == a && it.b == b) || (it.a == b && it.b == a) }
            if (hit != null) out.add(hit)
        }
        return out
    }

    private fun ensure(context: Context) {
        if (supps != null) return
        // обновлённый контент из кэша, если есть и валиден
        val cached = ContentCache.read(context, "supplements")
        // A failed parse leaves the fields untouched, so control falls through to the asset.
        if (cached != null && parseInto(cached)) return
        // иначе — встроенный в приложение
        val raw = context.applicationContext.assets.open("supplements.json")
            .bufferedReader().use { it.readText() }
        parseInto(raw)
    }

    /** Разобрать JSON базы добавок и положить в кэш процесса. true при успехе. */
    private fun parseInto(raw: String): Boolean {
        // Any exception, such as malformed JSON or a missing required key, makes the result false
        // without changing the fields.
        return try {
            val root = JSONObject(raw)
            val sArr = root.getJSONArray("supplements")
            // Built in locals so that a failure partway through never leaves a half-filled list
            // visible.
            val parsedSupps = ArrayList<Supp>(sArr.length())
            val seenIds = HashSet<String>()
            for (i in 0 until sArr.length()) {
                val o = sArr.getJSONObject(i)
                // getString throws when "id" is absent, which fails the whole parse.
                val sid = o.getString("id")
                // повторный id пропускается, остаётся первая запись
                if (!seenIds.add(sid)) continue
                parsedSupps.add(
                    Supp(
                        id = sid,
                        name = o.getString("name"),
                        aliases = toStrList(o.optJSONArray("aliases")),
                        cat = o.optString("cat", "HEALTH"),
                        mechanism = o.optString("mechanism", ""),
                        dose = o.optString("dose", ""),
                        timing = o.optString("timing", ""),
                        bestForm = o.optString("bestForm", ""),
                        avoidForm = o.optString("avoidForm", ""),
                        evidence = o.optString("evidence", "MODERATE"),
                        evidenceNote = o.optString("evidenceNote", ""),
                        wada = o.optString("wada", "разрешён"),
                        relatedTo = toStrList(o.optJSONArray("relatedTo")),
                        relationNote = o.optString("relationNote", ""),
                        safety = o.optString("safety", ""),
                    )
                )
            }

            // If there is no "interactions" array, the result is an empty list; entries are not
            // deduplicated.
            val parsedInter = root.optJSONArray("interactions")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    Interaction(o.getString("a"), o.getString("b"),
                        o.optString("rel", "SEPARATE"), o.optString("dose", ""), o.optString("note", ""))
                }
            } ?: emptyList()

            supps = parsedSupps; inter = parsedInter
            true
        } catch (e: Exception) {
            // битый/несовместимый кэш — не трогаем state, у вызывающего будет фолбэк на asset
            false
        }
    }

    /**
     * A null array gives an empty list; each element is read with getString.
     */
    private fun toStrList(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }
}
