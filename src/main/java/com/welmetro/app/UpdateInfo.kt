package com.welmetro.app

/** Результат проверки обновлений. */
data class UpdateInfo(val latestCode: Long, val latestName: String, val bytes: Long)
