package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

/** A `{ user }` payload. */
@Serializable
internal data class AuthUserOnly(val user: SyncUser)
