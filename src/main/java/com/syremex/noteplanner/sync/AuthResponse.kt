/*
 * Serializable auth reply pairing a token with its SyncUser; both fields must be present.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val token: String, val user: SyncUser)
