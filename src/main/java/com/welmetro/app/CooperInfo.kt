/*
 * Bundles the Cooper test's descriptive content: text sections, tip lists, norm rows, variants and
 * alternatives as string pairs.
 */
package com.welmetro.app

data class CooperInfo(
    val overview: String,
    val howTo: String,
    val equipment: String,
    val vo2maxFormula: String,
    val protocolTips: List<String>,
    val norms: List<CooperNorm>,
    val variants: List<CooperVariant>,
    val alternatives: List<Pair<String, String>>,
    val improveTips: List<String>,
)
