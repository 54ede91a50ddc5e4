/*
 * Holds one user profile, which ProfileStore saves to and reads from JSON.
 */
package com.welmetro.app

data class Profile(
    val id: String, val name: String, val sex: String,
    val age: Int, val heightCm: Int, val weightKg: Int,
    val experience: String, val goal: String, val dietStyle: String
)
