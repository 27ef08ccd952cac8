/*
 * A closed set of sync failures, each an Exception that carries a message for the user.
 */
package com.syremex.noteplanner.sync

sealed class SyncError(message: String) : Exception(message) {
    class Unauthorized(message: String) : SyncError(message)
    class PaymentRequired(message: String) : SyncError(message)
    class Server(message: String) : SyncError(message)
    /**
     * The detail goes inside a fixed message saying the server cannot be reached.
     */
    class Network(detail: String) : SyncError("서버에 연결할 수 없습니다. ($detail)")
}
