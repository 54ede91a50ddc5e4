/*
 * Immutable record of five string fields, with data-class equality and copy.
 */
package com.welmetro.app

data class Interaction(
    val a: String,
    val b: String,
    val rel: String,
    val dose: String,
    val note: String,
)
