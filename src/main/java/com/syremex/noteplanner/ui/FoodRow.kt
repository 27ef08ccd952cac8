package com.syremex.noteplanner.ui

/** A single food row as entered: name, amount and kcal. */
internal data class FoodRow(val name: String, val amount: String, val kcal: String)
