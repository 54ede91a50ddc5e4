/*
 * A diet style with its key, texts and a list of string pairs for meals.
 */
package com.welmetro.app

data class DietStyle(val key: String, val title: String, val about: String, val meals: List<Pair<String, String>>)
