/*
 * Holds an account's tokens, email, user ID and server as kotlinx-serializable data.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

/**
 * Defaults make accountToken and name optional when decoding.
 */
@Serializable
data class StoredAccount(
    val token: String,
    val email: String,
    val userID: Int,
    val server: String,
    val accountToken: String? = null,
    val name: String? = null
)
