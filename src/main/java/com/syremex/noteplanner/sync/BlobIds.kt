package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

/** An `{ ids }` payload. */
@Serializable
private data class BlobIds(val ids: List<String>)
