package space.telsavo.android

/**
 * A packet as this phone knows it, before encryption or after decoding for the local family.
 */
data class BlePacket(
    val packetId: String,
    val familyCode: String,
    val familyHash: String,
    val memberId: String,
    val location: LocationPoint,
    val ttl: Int,
    val createdAtMillis: Long = System.currentTimeMillis()
)
