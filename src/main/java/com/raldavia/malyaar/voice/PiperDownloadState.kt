/*
 * Lists the states a voice model download can report, one of which carries a percentage.
 */
package com.raldavia.malyaar.voice

sealed class PiperDownloadState {
  object NotDownloaded : PiperDownloadState()
  data class Downloading(val percent: Int) : PiperDownloadState()
  object Ready : PiperDownloadState()
  object Failed : PiperDownloadState()
}
