package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

/** An `{ error }` body. */
@Serializable
internal data class ErrorBody(val error: String)
