package ai.vallavex.avatarkit.network

import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/** The SDK's one HTTP client and JSON configuration. */
object HttpClientProvider {
    val sharedClient: OkHttpClient by lazy { OkHttpClient() }

    val defaultJsonConfig: Json = Json { ignoreUnknownKeys = true }
}
