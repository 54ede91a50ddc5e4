package com.welmetro.app

/**
 * Stable sort, so equal times keep input order; null times sort first.
 */
internal fun PlanForTimeOrder1(found: List<ScheduleEvent>) = found.sortedBy { it.time }
