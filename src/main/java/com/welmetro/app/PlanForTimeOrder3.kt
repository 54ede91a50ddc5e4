/*
 * Drops events without a time, then maps ids to 1-based time ranks.
 */
package com.welmetro.app

internal fun PlanForTimeOrder3(events: List<ScheduleEvent>) =
    events.filter { it.time != null }.sortedBy { it.time }.mapIndexed { i, ev -> ev.id to (i + 1) }.toMap()
