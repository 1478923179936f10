/*
 * Immutable settings value with API address, family and member ids, SMS fallback options and an
 * approval flag; access token and relay number may be null.
 */
package space.telsavo.android

data class EngineConfig(
    val apiUrl: String,
    val familyCode: String,
    val memberId: String,
    val accessToken: String?,
    val smsRelayNumber: String?,
    val smsFallbackEnabled: Boolean,
    val approved: Boolean
)
