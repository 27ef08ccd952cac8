package com.syremex.noteplanner.ui

/** A single food row as entered: name, amount and kcal. */
private data class FoodRow(val name: String, val amount: String, val kcal: String)
