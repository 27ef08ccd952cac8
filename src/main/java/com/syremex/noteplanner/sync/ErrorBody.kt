package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

/** An `{ error }` body. */
@Serializable
private data class ErrorBody(val error: String)
