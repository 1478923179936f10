/*
 * Describes one join request, identified by requestId, including SMS fallback settings; relay
 * number and access token may be null.
 */
package space.telsavo.android

data class PendingJoin(
    val requestId: String,
    val familyCode: String,
    val name: String,
    val relation: String,
    val smsRelayNumber: String?,
    val smsFallbackEnabled: Boolean,
    val accessToken: String?
)
