/*
 * Sorts by time and drops null times before numbering, so ranks start at 1.
 */
package com.welmetro.app

internal fun PlanForTimeOrder4(events: List<ScheduleEvent>) =
    events.sortedBy { it.time }.mapNotNull { ev -> ev.time?.let { ev.id to it } }.mapIndexed { i, p -> p.first to (i + 1) }.toMap()
