/*
 * Orders HcWorkout values ascending by their start field using compareValues.
 */
package com.welmetro.app

class HcWorkoutStartComparator : Comparator<HcWorkout> {
    override fun compare(a: HcWorkout, b: HcWorkout) = compareValues(a.start, b.start)
}
