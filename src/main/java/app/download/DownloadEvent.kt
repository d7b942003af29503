package app.download

enum class DownloadStatus {
    PROGRESS, DONE, ERROR
}

/**
 * One event on the WeePermissionDownload channel; progress is a percentage.
 */
class DownloadEvent(val url: String, val status: DownloadStatus, val progress: Double) {
    fun toMap(): Map<String, Any> = mapOf("url" to url, "status" to status.name, "progress" to progress)
}
