/*
 * Samples battery current, voltage and temperature, plus CPU and GPU temperatures, from Android's
 * BatteryManager and sysfs, and integrates charge and energy over time. Thermal zones are found
 * once at construction and sorted by keywords in their type names. Each sample() call, limited to
 * one per second, refreshes the readings and then adds current and power times the elapsed hours
 * to the running totals. resetAccumulator() zeroes the totals and restarts the elapsed clock, and
 * snapshot() copies the latest fields into one immutable value. A file that is missing or can't be
 * parsed yields 0 or is skipped rather than throwing.
 */
package ai.vallavex.avatarkit.performance

import android.content.Context
import android.os.BatteryManager
import java.io.File
import kotlin.math.abs

/**
 * Samples battery power/voltage and thermal zones on Android.
 *
 * Values are derived from:
 * - [BatteryManager]   — current (µA); voltage (mV) and battery temperature from sysfs
 * - Thermal zones       — `/sys/class/thermal/thermal_zone*` for CPU and GPU temps
 */
class PowerMonitor(context: Context) {

    private val batteryManager =
        context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager

    /**
     * Discovery runs only here, so every later sample reads the same zone list.
     */
    private val thermalZones: List<ThermalZone> = discoverThermalZones()

    private var lastSampleTimeMs: Long = 0L

    // Current readings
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

    // Cumulative energy
    var cumulativeMah: Double = 0.0
        private set
    var cumulativeMwh: Double = 0.0
        private set
    var elapsedSec: Double = 0.0
        private set

    private var accumStartTimeMs: Long = 0L

    fun sample() {
        val now = System.currentTimeMillis()
        // The first call always passes because lastSampleTimeMs starts at 0. Calls less than 1000
        // ms after the last accepted one change nothing.
        if (now - lastSampleTimeMs < SAMPLE_INTERVAL_MS) return
        val prevTime = lastSampleTimeMs
        lastSampleTimeMs = now

        sampleBattery()
        sampleThermal()

        // Cumulative energy
        if (prevTime > 0 && currentMa > 0) {
            // The first accepted sample has no earlier time, so it skips integration. For example,
            // 500 mA held for 1000 ms gives dtHours = 1/3600, which adds about 0.139 mAh.
            val dtHours = (now - prevTime) / 3600000.0
            cumulativeMah += currentMa * dtHours
            cumulativeMwh += powerMw * dtHours
        }
        // The first sample after construction or a reset only records the start time. After that,
        // elapsedSec is measured from it.
        if (accumStartTimeMs > 0) {
            elapsedSec = (now - accumStartTimeMs) / 1000.0
        } else {
            accumStartTimeMs = now
        }
    }

    /**
     * Clears only the totals and the start time. The throttle time and the latest readings are
     * left as they are.
     */
    fun resetAccumulator() {
        cumulativeMah = 0.0
        cumulativeMwh = 0.0
        elapsedSec = 0.0
        accumStartTimeMs = 0L
    }

    data class Snapshot(
        val currentMa: Float,
        val voltageMv: Float,
        val powerMw: Float,
        val batteryTempC: Float,
        val cpuTempC: Float,
        val gpuTempC: Float,
        val cumulativeMah: Double,
        val cumulativeMwh: Double,
        val elapsedSec: Double,
    )

    /**
     * Copies all nine fields at once, so callers get one consistent set of values even if sample()
     * runs later.
     */
    fun snapshot(): Snapshot = Snapshot(
        currentMa = currentMa,
        voltageMv = voltageMv,
        powerMw = powerMw,
        batteryTempC = batteryTempC,
        cpuTempC = cpuTempC,
        gpuTempC = gpuTempC,
        cumulativeMah = cumulativeMah,
        cumulativeMwh = cumulativeMwh,
        elapsedSec = elapsedSec,
    )

    // ── Battery ─────────────────────────────────────────────────────

    private fun sampleBattery() {
        val bm = batteryManager ?: return
        // BATTERY_PROPERTY_CURRENT_NOW returns µA; negative = discharging
        val currentUa = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        /**
         * Taking the absolute value makes charging and discharging both positive, so -250000 µA
         * becomes 250 mA. The running totals therefore grow in either direction.
         */
        currentMa = abs(currentUa) / 1000f

        // Voltage from sysfs (mV stored as uV by kernel)
        voltageMv = readBatteryVoltage()

        // Power = current * voltage
        powerMw = if (voltageMv > 0f) (currentMa * voltageMv / 1000f) else 0f

        /**
         * Reads 0 when the sysfs file is missing or can't be parsed.
         */
        batteryTempC = readBatteryTemp()
    }

    /**
     * For example, 3850000 µV becomes 3850 mV. A value that can't be read becomes 0, which in turn
     * forces powerMw to 0.
     */
    private fun readBatteryVoltage(): Float = try {
        val raw = File("/sys/class/power_supply/battery/voltage_now")
            .readText().trim().toFloatOrNull()
        // sysfs reports µV on most devices
        (raw ?: 0f) / 1000f
    } catch (_: Exception) {
        0f
    }

    /**
     * For example, a raw value of 315 becomes 31.5 °C.
     */
    private fun readBatteryTemp(): Float = try {
        // Reports in tenths of a degree celsius
        val raw = File("/sys/class/power_supply/battery/temp")
            .readText().trim().toFloatOrNull()
        (raw ?: 0f) / 10f
    } catch (_: Exception) {
        0f
    }

    // ── Thermal ─────────────────────────────────────────────────────

    private enum class ZoneKind { CPU, GPU, OTHER }

    private data class ThermalZone(
        val name: String,
        val tempPath: String,
        val kind: ZoneKind,
    )

    private fun sampleThermal() {
        /**
         * Both maxima start at 0, so a kind with no readable zone reports 0 °C.
         */
        var maxCpuTemp = 0f
        var maxGpuTemp = 0f

        for (zone in thermalZones) {
            val temp = readThermalTemp(zone.tempPath) ?: continue
            when (zone.kind) {
                ZoneKind.CPU -> if (temp > maxCpuTemp) maxCpuTemp = temp
                ZoneKind.GPU -> if (temp > maxGpuTemp) maxGpuTemp = temp
                ZoneKind.OTHER -> { /* ignored */ }
            }
        }

        cpuTempC = maxCpuTemp
        gpuTempC = maxGpuTemp
    }

    private fun readThermalTemp(path: String): Float? = try {
        // Values of 1000 or less are taken as whole degrees and returned unchanged. A read failure
        // returns null, and the caller then skips that zone.
        val raw = File(path).readText().trim().toFloatOrNull() ?: return null
        // Thermal zone temps are typically in millidegrees (e.g. 45000 = 45 °C)
        if (raw > 1000f) raw / 1000f else raw
    } catch (_: Exception) {
        null
    }

    companion object {
        private const val THERMAL_BASE = "/sys/class/thermal"
        private const val SAMPLE_INTERVAL_MS = 1000L

        /**
         * These are matched as substrings of the lowercased zone type, so a type such as "cpu-1-0"
         * counts as CPU.
         */
        private val CPU_KEYWORDS = listOf("cpu", "soc", "little", "big", "cluster", "tsens_tz_sensor")
        private val GPU_KEYWORDS = listOf("gpu", "mali", "adreno")

        private fun discoverThermalZones(): List<ThermalZone> {
            val zones = mutableListOf<ThermalZone>()
            val base = File(THERMAL_BASE)
            if (!base.exists()) return zones

            base.listFiles { f -> f.isDirectory && f.name.startsWith("thermal_zone") }
                ?.forEach { dir ->
                    val typeFile = File(dir, "type")
                    val tempFile = File(dir, "temp")
                    // Zones that lack either a type or a temp file are left out completely.
                    if (!typeFile.exists() || !tempFile.exists()) return@forEach

                    val typeName = try {
                        typeFile.readText().trim().lowercase()
                    } catch (_: Exception) {
                        return@forEach
                    }

                    val kind = when {
                        // GPU keywords are checked first, so a type that contains both a GPU and a
                        // CPU keyword counts as GPU.
                        GPU_KEYWORDS.any { typeName.contains(it) } -> ZoneKind.GPU
                        CPU_KEYWORDS.any { typeName.contains(it) } -> ZoneKind.CPU
                        else -> ZoneKind.OTHER
                    }

                    zones.add(ThermalZone(typeName, tempFile.absolutePath, kind))
                }

            return zones
        }
    }
}
