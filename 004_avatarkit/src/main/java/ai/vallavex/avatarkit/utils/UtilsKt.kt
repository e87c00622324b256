/*
 * Top-level helpers, callable from Java as UtilsKt, that read the device's Android ID and build a
 * time-prefixed random ID.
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

/**
 * 获取 Android ID (唯一设备标识符)
 */
@SuppressLint("HardwareIds")
fun getAndroidId(context: Context): String = Settings.Secure.getString(
    context.contentResolver,
    Settings.Secure.ANDROID_ID
)

/**
 * The result is a 14-digit local-time stamp, an underscore, then the first 12 hex characters of a
 * dashless random UUID, 27 characters in all.
 */
fun uuid() = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(
    Date(
        System.currentTimeMillis()
    )
) + '_' + UUID.randomUUID().toString().replace("-", "").take(12)
