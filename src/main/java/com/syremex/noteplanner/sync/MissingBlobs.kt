/*
 * Wraps a serializable list of missing strings; internal, so the sync API can decode into it.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class MissingBlobs(val missing: List<String>)
