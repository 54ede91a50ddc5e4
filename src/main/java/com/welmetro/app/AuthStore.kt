/*
 * Keeps the login token and username in one private SharedPreferences file; whether the user
 * counts as logged in depends only on a non-blank stored token.
 */
package com.welmetro.app

import android.content.Context
import android.content.SharedPreferences

/** Persists the session token + username in plain SharedPreferences. */
object AuthStore {
    private fun p(c: Context) = c.getSharedPreferences("usn_auth", Context.MODE_PRIVATE)
    /**
     * A missing key yields an empty string, never null.
     */
    fun token(c: Context): String = p(c).getString("token", "") ?: ""
    fun username(c: Context): String = p(c).getString("username", "") ?: ""
    fun loggedIn(c: Context): Boolean = token(c).isNotBlank()
    fun save(c: Context, token: String, username: String) =
        p(c).edit().putString("token", token).putString("username", username).apply()
    fun clear(c: Context) = p(c).edit().clear().apply()
}
