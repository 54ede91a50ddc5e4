/*
 * Describes one entry as immutable text fields plus two lists, aliases and relatedTo; data-class
 * equality and copy cover every field, not only id.
 */
package com.welmetro.app

data class Supp(
    val id: String,
    val name: String,
    val aliases: List<String>,
    val cat: String,
    val mechanism: String,
    val dose: String,
    val timing: String,
    val bestForm: String,
    val avoidForm: String,
    val evidence: String,
    val evidenceNote: String,
    val wada: String,
    val relatedTo: List<String>,
    val relationNote: String,
    val safety: String
)
