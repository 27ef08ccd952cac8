/*
 * Wraps a serializable list of missing strings; being private, it is visible only within this
 * file.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class MissingBlobs(val missing: List<String>)
