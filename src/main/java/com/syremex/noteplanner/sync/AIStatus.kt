/*
 * Serializable AI usage quota; absent keys decode as disabled with zero usage.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
data class AIStatus(
    val allowed: Boolean = false,
    val enabled: Boolean = false,
    val source: String? = null,
    val used: Int = 0,
    val dailyLimit: Int = 0,
) {
    /**
     * Clamped at zero: used 12 with limit 10 gives 0, not -2.
     */
    val remaining: Int get() = maxOf(0, dailyLimit - used)
}
