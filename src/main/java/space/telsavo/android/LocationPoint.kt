/*
 * One position fix: coordinates, optional accuracy, a source label and the timestamp kept as text.
 */
package space.telsavo.android

data class LocationPoint(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val source: String,
    val timestamp: String
)
