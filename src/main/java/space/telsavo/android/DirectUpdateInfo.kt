package space.telsavo.android

/**
 * The latest direct release; apkUrl is always absolute.
 */
data class DirectUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String?,
    val releaseNotes: String?,
    val required: Boolean
)
