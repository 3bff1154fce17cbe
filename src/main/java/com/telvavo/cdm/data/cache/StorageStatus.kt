/*
 * Holds storage figures in bytes with low, critical and download flags, and derives readable sizes
 * and a used percentage on each read.
 */
package com.telvavo.cdm.data.cache

data class StorageStatus(
    val availableBytes: Long,
    val totalBytes: Long,
    val cacheBytes: Long,
    val isLow: Boolean,
    val isCritical: Boolean,
    val canDownload: Boolean
) {
    val availableFormatted: String
        get() = formatSizeStatic(availableBytes)
    
    val totalFormatted: String
        get() = formatSizeStatic(totalBytes)
    
    val cacheFormatted: String
        get() = formatSizeStatic(cacheBytes)
    
    /**
     * Share of total that is not available, for example total 1000 and available 250 gives 75; a
     * zero total returns 0 and avoids dividing by zero.
     */
    val usedPercentage: Int
        get() = if (totalBytes > 0) {
            ((totalBytes - availableBytes) * 100 / totalBytes).toInt()
        } else 0
    
    companion object {
        /**
         * Units step by 1024; below 1 GB values are truncated, so 1536 gives "1 KB", and above
         * that two decimals show.
         */
        private fun formatSizeStatic(size: Long): String {
            return when {
                size < 1024 -> "$size B"
                size < 1024 * 1024 -> "${size / 1024} KB"
                size < 1024 * 1024 * 1024 -> "${size / (1024 * 1024)} MB"
                else -> "%.2f GB".format(size.toDouble() / (1024 * 1024 * 1024))
            }
        }
    }
}
