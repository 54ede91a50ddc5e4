/*
 * Three parts of the day, each with a Russian display label.
 */
package com.welmetro.app

enum class DayPart(val rus: String) { MORNING("Утро"), DAY("День"), EVENING("Вечер") }
