/*
 * Carries one user's record, converted by kotlinx.serialization.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

/**
 * Defaults make the last three fields optional when decoding.
 */
@Serializable
data class SyncUser(
    val id: Int,
    val email: String,
    val name: String? = null,
    val mustChangePassword: Boolean? = null,
    val accountToken: String? = null
)
