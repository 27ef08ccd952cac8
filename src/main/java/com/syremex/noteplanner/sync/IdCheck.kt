/*
 * Serializable result reporting whether an id is available, plus an explanatory message.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
data class IdCheck(val id: String, val available: Boolean, val message: String)
