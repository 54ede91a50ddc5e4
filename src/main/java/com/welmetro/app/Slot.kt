package com.welmetro.app

/** Временные слоты плана дня */
enum class Slot { CAFFEINE_AM, PRE_AM, POST_AM, BREAKFAST, LUNCH, PRE_PM, POST_PM, DINNER, NIGHT }
