/*
 * Bundles a pending join with an EngineConfig that may be null; equality compares both.
 */
package space.telsavo.android

data class JoinRequestResult(val pendingJoin: PendingJoin, val approvedConfig: EngineConfig?)
