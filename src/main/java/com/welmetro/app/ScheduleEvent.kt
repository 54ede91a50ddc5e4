package com.welmetro.app

import java.time.LocalTime

/*
 * Событие расписания дня.
 */
data class ScheduleEvent(
    val time: LocalTime,
    val type: EventType,
    val title: String,
    val detail: String,
) {
    /** Ключ отметки «сделано» (DoneStore): время + заголовок, тот же при каждом пересчёте плана. */
    val id: String get() = "$time $title"
}
