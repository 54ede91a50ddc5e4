package com.welmetro.app

/**
 * Stable sort, so equal times keep input order.
 */
internal fun sortedByTime(events: List<ScheduleEvent>) = events.sortedBy { it.time }
