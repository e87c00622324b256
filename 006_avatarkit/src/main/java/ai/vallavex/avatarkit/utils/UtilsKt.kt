/*
 * Top-level helpers exposed to Java as UtilsKt: reading the device's Android ID and building
 * time-prefixed random identifiers.
 */
@file:JvmName("UtilsKt")

package ai.vallavex.avatarkit.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

@SuppressLint("HardwareIds")
fun getAndroidId(context: Context): String = Settings.Secure.getString(
    context.contentResolver,
    Settings.Secure.ANDROID_ID
)

fun uuid(): String {
    val currentTime = System.currentTimeMillis()
    val formattedDate = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date(currentTime))
    // 当前时间 + 随机字符串
    val uuid = UUID.randomUUID().toString().replace("-", "").take(12)
    // The result is 14 local-time digits, an underscore and the first 12 hex characters of a
    // random UUID, 27 characters in all.
    return "${formattedDate}_$uuid"
}
