/*
 * Immutable snapshot of one member; relation, status, last-seen time and latest location may each
 * be absent.
 */
package space.telsavo.android

data class FamilyMember(
    val id: String,
    val name: String,
    val relation: String?,
    val status: String?,
    val lastSeenAt: String?,
    val latestLocation: LocationPoint?
)
