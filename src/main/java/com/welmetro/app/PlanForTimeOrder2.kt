/*
 * Maps each event id to its 1-based rank by time, where null times sort first.
 */
package com.welmetro.app

internal fun PlanForTimeOrder2(events: List<ScheduleEvent>) =
    events.sortedBy { it.time }.mapIndexed { i, ev -> ev.id to (i + 1) }.toMap()
