package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

/** An `{ ids }` payload. */
@Serializable
internal data class BlobIds(val ids: List<String>)
