/*
 * The declaration order fixes each value's ordinal and its compareTo result.
 */
package com.welmetro.app

enum class RowState { PAST, ACTIVE, FUTURE }
