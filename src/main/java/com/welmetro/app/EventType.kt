/*
 * Defines the kinds of daily events, declared in order from waking through training to sleep.
 */
package com.welmetro.app

enum class EventType { WAKE, HYDRATE, MEAL, SNACK, SUPPLEMENT, TRAINING, MOBILITY, RECOVERY, SLEEP }
