/*
 * Checks the SDK's logging and telemetry. It covers SPLogger's pass-through level, RTCTelemetry
 * events and metrics reaching the exported stream via a JSON-lines mirror file, and an event kept
 * in OtelEventStore while its export fails and replayed on the next init. It also checks
 * ClockSync's offset from a time sync. Tests that change shared settings restore them in finally
 * blocks, so later tests in the process see the SDK as initialised.
 */
package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.network.BootstrapClient
import ai.vallavex.avatarkit.stubs.StandInServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Log level, exported events and metrics, clock sync. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    @Test
    fun logLevelFiltersSdkLogLines() {
        TestSdk.start()
        val tag = "TelemetryTest"
        fun printed(): String {
            ShadowLog.clear()
            SPLogger.d(tag, "d"); SPLogger.i(tag, "i"); SPLogger.w(tag, "w"); SPLogger.e(tag, "e")
            // Robolectric records Android log priorities VERBOSE 2 through ERROR 6, so type - 2
            // indexes this string; for example, DEBUG 3 gives D.
            return ShadowLog.getLogsForTag(tag).joinToString("") { "VDIWE"[it.type - 2].toString() }
        }
        // Each level lets through itself and the levels above it, and OFF lets nothing through.
        val expected = mapOf(LogLevel.OFF to "", LogLevel.ERROR to "E", LogLevel.WARNING to "WE", LogLevel.ALL to "DIWE")
        try {
            assertEquals(expected[AvatarSDK.config.logLevel], printed()) // as initialize set it
            for ((level, lines) in expected) {
                SPLogger.setPassThroughLevel(level)
                assertEquals(level.name, lines, printed())
            }
        } finally {
            SPLogger.setPassThroughLevel(AvatarSDK.config.logLevel)
        }
    }

    @Test
    fun rtcTrackAndMetricReachExportedStream() {
        TestSdk.start()
        val mirror = File.createTempFile("telemetry", ".jsonl")
        AvatarSDK.enableTelemetryMirrorForTesting(mirror)
        val id = System.nanoTime()
        try {
            RTCTelemetry.track(RTCTelemetry.Level.WARNING, "rtc_event_$id", "p" to "1")
            RTCTelemetry.metric("rtc_metric_$id", 12.5, mapOf("label" to RTCTelemetry.LabelValue.Str("x")))
            // Each mirror line is one JSON object, and log finds the first one whose body is the
            // given name.
            fun log(body: String) = mirror.readLines().map(::JSONObject).firstOrNull { it.optString("body") == body }
            assertTrue(TestSdk.waitFor(15_000) { log("rtc_event_$id") != null && log("rtc_metric_$id") != null })
            val event = log("rtc_event_$id")!!
            // A WARNING event is exported with severity WARN.
            assertEquals("WARN", event.getString("severity"))
            assertEquals("1", event.getJSONObject("attrs").getString("p"))
            val metric = log("rtc_metric_$id")!!.getJSONObject("attrs")
            assertEquals(12.5, metric.getDouble("value"), 0.0)
            assertEquals("x", metric.getString("label"))
        } finally {
            AvatarSDK.enableTelemetryMirrorForTesting(null)
        }
    }

    @Test
    fun storedEventStaysUntilItsExportSucceeds() {
        val app = TestSdk.start()
        assertTrue(TestSdk.waitFor { ClockSync.isReady() && OtelTrace.tracerProvider != null }) // telemetry started
        val name = "stored_event_${System.nanoTime()}"
        fun stored() = OtelEventStore.getAll().any { it.event == name }
        StandInServer.sinkStatus = 400
        try {
            OtelLogger.track(LogLevel.WARNING, name)
            OtelLogger.shutdown() // exports the pending batch, which the server rejects
            assertTrue(StandInServer.received(name, "telemetry.example"))
            assertTrue(stored())
        } finally {
            StandInServer.sinkStatus = 200
        }
        // Init again sends the stored events, and with the sink back at 200 the event leaves the
        // store.
        OtelLogger.init(app, AvatarSDK.version) // replays it
        assertTrue(TestSdk.waitFor { !stored() })
    }

    @Test
    fun clockSyncOffsetFromTimeSync() {
        TestSdk.start()
        assertTrue(TestSdk.waitFor { ClockSync.isReady() })
        val mono = ClockSync.monoNow()
        // Calibrated against the stand-in on this machine: the offset is about zero.
        val calibrated = ClockSync.serverAt(mono)!! - ClockSync.localAt(mono)
        assertTrue("offset $calibrated", Math.abs(calibrated) < 1_000)
        try {
            // Sent at 1000, received at 1030; the server got it at 6000 and answered at 6010.
            ClockSync.applyTimeSync(1_000, BootstrapClient.TimeSync(6_000.0, 6_010.0), 1_030)
            assertEquals(4_990L, ClockSync.serverAt(mono)!! - ClockSync.localAt(mono))
            assertEquals(ClockSync.serverAt(mono), ClockSync.resolveMono(mono))
        } finally {
            // Send and receive times of 0, with both server times at the calibrated value, give an
            // offset of exactly that value, which puts the old calibration back.
            ClockSync.applyTimeSync(0, BootstrapClient.TimeSync(calibrated.toDouble(), calibrated.toDouble()), 0)
        }
    }
}
