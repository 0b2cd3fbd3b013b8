package com.raldavia.malyaar.net

/**
 * The one setting for every server address: the backend API, feedback, the voice model host and
 * the online transcription. The start (and each test) points [baseUrl] at the server it runs;
 * while it is empty every call fails as "network" and nothing leaves the device.
 */
object ServerConfig {
    @Volatile var baseUrl: String = ""

    val apiBase: String get() = "$baseUrl/api/v1"
    val feedbackBase: String get() = "$baseUrl/api/malyaar-feedback/api/v1"
    val voiceModelBase: String get() = "$baseUrl/voice"
    val transcriptionUrl: String get() = "$baseUrl/openai/v1/audio/transcriptions"
}
