/*
 * One Cooper test variant with its text fields, built by CooperRepo.
 */
package com.welmetro.app

data class CooperVariant(val name: String, val description: String, val howTo: String, val scoring: String)
