/*
 * Samples battery current, voltage, power and temperature plus the hottest CPU and GPU
 * thermal-zone readings, and integrates current and power over time into mAh and mWh totals.
 * sample() is the only driver: it throttles itself to one run per second, reads the battery, tries
 * to settle whether the device reports current in microamps or milliamps by comparing against
 * charge-counter deltas, then reads thermal zones and accumulates energy. Thermal zones are found
 * once at construction, while calibration state and accumulator timing persist across calls until
 * resetAccumulator clears the totals. snapshot copies every reading into one immutable value.
 */
package ai.vallavex.avatarkit.performance

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.io.File
import kotlin.math.abs

/**
 * Platform-specific power monitor for Android.
 * Reads battery current/voltage from BatteryManager and CPU/GPU temperatures
 * from thermal zone sysfs nodes.
 */
class PowerMonitor(context: Context) {

    // Live readings
    var currentMa: Float = 0f
        private set
    var voltageMv: Float = 0f
        private set
    var powerMw: Float = 0f
        private set
    var batteryTempC: Float = 0f
        private set
    var cpuTempC: Float = 0f
        private set
    var gpuTempC: Float = 0f
        private set

    // Cumulative energy accumulators
    var cumulativeMah: Double = 0.0
        private set
    var cumulativeMwh: Double = 0.0
        private set
    var elapsedSec: Double = 0.0
        private set

    /**
     * Zero means the accumulator has not started. The next sample records its start time, and
     * elapsedSec only advances from the sample after that.
     */
    private var accumStartTimeMs: Long = 0L
    private val appContext = context.applicationContext
    private val batteryManager: BatteryManager? =
        appContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
    /**
     * Runs once during construction, so the zone list is fixed for the life of the instance.
     */
    private val thermalZones = discoverThermalZones()

    /**
     * Starts at 0, so the first sample always passes the throttle and skips energy accumulation,
     * because it has no previous time.
     */
    private var lastSampleTimeMs: Long = 0L
    /**
     * Stays UNKNOWN until calibrateCurrentScale decides. Once set, it never returns to UNKNOWN.
     */
    private var currentScale: CurrentScale = CurrentScale.UNKNOWN
    /**
     * Long.MIN_VALUE marks "no charge-counter baseline yet".
     */
    private var lastChargeCounterUah: Long = Long.MIN_VALUE
    private var lastChargeCounterTimeMs: Long = 0L

    data class Snapshot(
        val currentMa: Float,
        val voltageMv: Float,
        val powerMw: Float,
        val batteryTempC: Float,
        val cpuTempC: Float,
        val gpuTempC: Float,
        val cumulativeMah: Double,
        val cumulativeMwh: Double,
        val elapsedSec: Double
    )

    /**
     * Sample all metrics. Call at ~1Hz.
     * Guards internally against calling more than once per second.
     */
    fun sample() {
        val nowMs = System.currentTimeMillis()
        /**
         * A call 500 ms after the last accepted one returns here without touching any state.
         */
        if (nowMs - lastSampleTimeMs < SAMPLE_INTERVAL_MS) return
        val prevTimeMs = lastSampleTimeMs
        lastSampleTimeMs = nowMs

        sampleBattery()
        /**
         * Reads CURRENT_NOW a second time. currentMa was already converted above, so a scale
         * decided here only affects the next sample.
         */
        batteryManager?.let { calibrateCurrentScale(it.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW), nowMs) }
        sampleThermal()

        // Accumulate energy
        if (prevTimeMs > 0L && currentMa > 0f) {
            // Example: a 1000 ms gap at 500 mA gives dtH = 1/3600, adding about 0.139 mAh.
            val dtH = (nowMs - prevTimeMs) / 3_600_000.0
            cumulativeMah += currentMa * dtH
            cumulativeMwh += powerMw * dtH
        }

        // Update elapsed
        if (accumStartTimeMs > 0L) {
            elapsedSec = (nowMs - accumStartTimeMs) / 1000.0
        } else {
            accumStartTimeMs = nowMs
        }
    }

    /**
     * lastSampleTimeMs and calibration are kept, so the next sample still adds energy for the
     * interval since the sample before the reset.
     */
    fun resetAccumulator() {
        cumulativeMah = 0.0
        cumulativeMwh = 0.0
        elapsedSec = 0.0
        accumStartTimeMs = 0L
    }

    fun snapshot(): Snapshot = Snapshot(
        currentMa = currentMa,
        voltageMv = voltageMv,
        powerMw = powerMw,
        batteryTempC = batteryTempC,
        cpuTempC = cpuTempC,
        gpuTempC = gpuTempC,
        cumulativeMah = cumulativeMah,
        cumulativeMwh = cumulativeMwh,
        elapsedSec = elapsedSec
    )

    // ---- Battery ----

    private fun sampleBattery() {
        val bm = batteryManager ?: return
        val rawCurrent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        // The reported current may be in microamps or milliamps depending on the device.
        // Calibrate from charge counter deltas when possible.
        currentMa = when (rawCurrent) {
            // BatteryManager returns Int.MIN_VALUE when the property is unsupported. Both that and
            // 0 are reported as 0 mA.
            Int.MIN_VALUE -> 0f
            0 -> 0f
            else -> convertToMilliamps(rawCurrent)
        }

        // Voltage and temperature come from ACTION_BATTERY_CHANGED sticky intent
        val batteryInfo = readBatteryStatus()
        voltageMv = batteryInfo.voltageMv
        batteryTempC = batteryInfo.tempC

        // mA × mV / 1000 gives mW. Example: 500 mA at 4000 mV gives 2000 mW.
        powerMw = if (voltageMv > 0f) currentMa * voltageMv / 1000f else 0f
    }

    private fun convertToMilliamps(raw: Int): Float {
        // The sign is dropped, so the result is a magnitude regardless of charge direction.
        val absRaw = abs(raw.toLong())
        return when (currentScale) {
            CurrentScale.MICROAMPS -> absRaw / 1000f
            CurrentScale.MILLIAMPS -> absRaw.toFloat()
            // Example: raw 250000 becomes 250 mA, while raw 800 stays 800 mA.
            CurrentScale.UNKNOWN -> {
                // Not yet calibrated: treat large raw values as microamps.
                if (absRaw >= MICROAMP_THRESHOLD) absRaw / 1000f else absRaw.toFloat()
            }
        }
    }

    private fun calibrateCurrentScale(rawCurrent: Int, nowMs: Long) {
        if (currentScale != CurrentScale.UNKNOWN) return
        val bm = batteryManager ?: return
        val chargeCounterUah = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        // Without a usable charge counter, calibration never starts and the threshold heuristic
        // stays in use.
        if (chargeCounterUah == Long.MIN_VALUE || chargeCounterUah == 0L) return

        val prevChargeCounterUah = lastChargeCounterUah
        val prevChargeCounterTimeMs = lastChargeCounterTimeMs
        // The first valid counter reading only sets the baseline.
        if (prevChargeCounterUah == Long.MIN_VALUE || prevChargeCounterTimeMs == 0L) {
            lastChargeCounterUah = chargeCounterUah
            lastChargeCounterTimeMs = nowMs
            return
        }

        val dtMs = nowMs - prevChargeCounterTimeMs
        // Keep the baseline until enough time has passed for a measurable delta
        if (dtMs < CALIBRATION_MIN_INTERVAL_MS) return
        lastChargeCounterUah = chargeCounterUah
        lastChargeCounterTimeMs = nowMs

        val deltaUah = abs(chargeCounterUah - prevChargeCounterUah)
        if (deltaUah == 0L) {
            lastChargeCounterTimeMs = nowMs
            return
        }
        // µAh × 3600 / ms gives mA. Example: a 500 µAh change over 3600 ms gives 500 mA.
        val observedCurrentMa = deltaUah * 3600.0 / dtMs
        // The baseline has already advanced, so a low-current window is discarded and a new one
        // begins.
        if (observedCurrentMa < CALIBRATION_MIN_CURRENT_MA) return

        val absRaw = abs(rawCurrent.toLong())
        // Both readings of the raw value are tested against the observed current. Example: raw
        // 480000 against 500 mA gives errMicro 20 and errMilli 479500, so MICROAMPS wins. A tie
        // also picks MICROAMPS.
        val errMicro = abs(absRaw / 1000.0 - observedCurrentMa)
        val errMilli = abs(absRaw.toDouble() - observedCurrentMa)
        currentScale = if (errMicro <= errMilli) CurrentScale.MICROAMPS else CurrentScale.MILLIAMPS
    }

    private enum class CurrentScale { UNKNOWN, MICROAMPS, MILLIAMPS }

    private data class BatteryStatus(val voltageMv: Float, val tempC: Float)

    /**
     * Passing a null receiver returns the current sticky intent without registering anything.
     * Voltage and temperature fall back to 0 if the intent is null or an exception is thrown.
     */
    private fun readBatteryStatus(): BatteryStatus = try {
        val intent = appContext.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        ) ?: return BatteryStatus(0f, 0f)

        val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0).toFloat() // mV already
        val tempRaw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
        /**
         * Example: a raw value of 312 becomes 31.2 °C.
         */
        val temp = tempRaw / 10f // tenths of degree → °C
        BatteryStatus(voltageMv = voltage, tempC = temp)
    } catch (_: Exception) {
        BatteryStatus(0f, 0f)
    }

    // ---- Thermal zones ----

    private fun sampleThermal() {
        // Starting at 0 means a kind with no valid zone reading is reported as 0 °C.
        var maxCpuTemp = 0f
        var maxGpuTemp = 0f

        for (zone in thermalZones) {
            val temp = readThermalTemp(zone.tempPath) ?: continue
            when (zone.kind) {
                ZoneKind.CPU -> if (temp > maxCpuTemp) maxCpuTemp = temp
                ZoneKind.GPU -> if (temp > maxGpuTemp) maxGpuTemp = temp
                ZoneKind.OTHER -> {} // not tracked
            }
        }

        cpuTempC = maxCpuTemp
        gpuTempC = maxGpuTemp
    }

    private fun readThermalTemp(path: String): Float? = try {
        // Example: "45000" becomes 45 °C. A zone reporting whole degrees such as "45" falls below
        // 5000 and yields null.
        val raw = File(path).readText().trim().toFloatOrNull() ?: return null
        // Readings are expected in millidegrees; smaller values are rejected
        if (raw < MIN_MILLIDEGREE_READING) null else {
            val tempC = raw / 1000f
            // Sanity: filter out clearly bogus values
            if (tempC < MIN_PLAUSIBLE_TEMP_C || tempC > MAX_PLAUSIBLE_TEMP_C) null else tempC
        }
    } catch (_: Exception) {
        null
    }

    private enum class ZoneKind { CPU, GPU, OTHER }

    private data class ThermalZone(
        val name: String,
        val tempPath: String,
        val kind: ZoneKind
    )

    companion object {
        private const val SAMPLE_INTERVAL_MS = 1000L // 1Hz
        private const val MICROAMP_THRESHOLD = 10_000L // >=10k typically means microamps (10 mA threshold)
        private const val CALIBRATION_MIN_INTERVAL_MS = 3000L
        private const val CALIBRATION_MIN_CURRENT_MA = 20.0 // ignore tiny currents
        private const val MIN_MILLIDEGREE_READING = 5000f
        private const val MIN_PLAUSIBLE_TEMP_C = 5f
        private const val MAX_PLAUSIBLE_TEMP_C = 150f

        private const val THERMAL_BASE = "/sys/class/thermal"

        /**
         * Matching is by substring on the lowercased type. GPU keywords are tested first, so a
         * type matching both lists is classed as GPU.
         */
        private val CPU_KEYWORDS = listOf("cpu", "soc", "little", "big", "tsens_tz_sensor")
        private val GPU_KEYWORDS = listOf("gpu", "mali", "adreno")

        /**
         * Scan the thermal_zone directories under /sys/class/thermal for zones
         * whose type matches known CPU/GPU keywords.
         */
        private fun discoverThermalZones(): List<ThermalZone> {
            val zones = mutableListOf<ThermalZone>()
            val base = File(THERMAL_BASE)
            if (!base.exists()) return zones

            // listFiles returns null on an I/O error, which yields an empty zone list.
            val zoneFiles = base.listFiles { file ->
                file.isDirectory && file.name.startsWith("thermal_zone")
            } ?: return zones

            for (zoneDir in zoneFiles) {
                val typeFile = File(zoneDir, "type")
                val tempFile = File(zoneDir, "temp")
                // Zones missing either node are left out entirely.
                if (!typeFile.exists() || !tempFile.exists()) continue

                val type = try {
                    typeFile.readText().trim().lowercase()
                } catch (_: Exception) {
                    // An unreadable type file skips just this zone.
                    continue
                }

                val kind = when {
                    GPU_KEYWORDS.any { type.contains(it) } -> ZoneKind.GPU
                    CPU_KEYWORDS.any { type.contains(it) } -> ZoneKind.CPU
                    else -> ZoneKind.OTHER
                }

                // OTHER zones are kept in the list, but sampleThermal ignores them.
                zones.add(ThermalZone(type, tempFile.absolutePath, kind))
            }

            return zones
        }
    }
}
