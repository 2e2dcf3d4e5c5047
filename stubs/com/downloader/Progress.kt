// Stand-in for the download library's progress value (its maker's package is not served here).
package com.downloader

class Progress(val currentBytes: Long, val totalBytes: Long)
