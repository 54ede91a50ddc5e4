package com.welmetro.app

// ── Данные: Нормативы теста Купера (возраст + пол) ───────
// Для каждого (пол × возрастная группа) — значения по 5 уровням (отл/хор/уд/ниж/плох).

data class CooperNorm(
    val sex: String,
    val ageRange: String,
    val excellent: String,  // Отлично
    val good: String,       // Хорошо
    val average: String,    // Удовлетворительно
    val belowAvg: String,   // Ниже среднего
    val poor: String,       // Плохо
)
