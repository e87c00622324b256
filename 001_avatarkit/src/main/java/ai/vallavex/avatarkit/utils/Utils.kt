/*
 * Device and identifier helpers; `uuid` builds ids from a UTC second-precision timestamp plus
 * random hex.
 */
package ai.vallavex.avatarkit.utils

import android.content.Context
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

private val idTimestampFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

fun getAndroidId(context: Context): String = Settings.Secure.getString(
    context.contentResolver,
    Settings.Secure.ANDROID_ID
)

fun uuid(): String {
    // SimpleDateFormat is not thread-safe
    val timestamp = synchronized(idTimestampFormat) {
        idTimestampFormat.format(Date(System.currentTimeMillis()))
    }
    // The result is 27 characters: a 14-digit timestamp, an underscore and the first 12 hex
    // characters of a random UUID, so the ids sort by creation second.
    val randomPart = UUID.randomUUID().toString().replace("-", "").take(12)
    return "${timestamp}_${randomPart}"
}
