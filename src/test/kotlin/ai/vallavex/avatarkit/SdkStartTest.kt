package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** Starting the SDK, device support, telemetry export. */
@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    @Test
    fun autoRegionResolvesThroughBootstrapIsCachedAndUsedOnNextStart() {
        TestSdk.start()
        val ctx = AvatarSDK.context
        val region = AvatarSDK.config.region
        // Only a bootstrap answer is cached; the fallback on failure is not.
        assertEquals(region, RegionResolver.readCache(ctx))
        // Next launch: RegionResolver starts once per process, so open it again as a new process would.
        val other = if (region == "cn-north-1") "us-west" else "cn-north-1"
        RegionResolver.writeCache(ctx, other)
        // Clearing the private started flag by reflection is what lets start run a second time in
        // this process.
        RegionResolver::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(RegionResolver, false)
        try {
            runBlocking { RegionResolver.start(ctx, TestSdk.APP_ID, AvatarSDK.version, "auto") }
            assertEquals(other, AvatarSDK.config.region)
            // The background refresh stores the bootstrap's answer for the launch after.
            assertTrue(TestSdk.waitFor { RegionResolver.readCache(ctx) == StandInServer.region })
        } finally {
            // Puts back the region resolved at the beginning so later tests use it.
            AvatarSDK.updateResolvedRegion(region)
        }
    }

    @Test
    fun blankAppIdIsRefusedAndReported() {
        StandInServer.start()
        // A region unique to this run lets received() match this test's report and no other.
        val region = "blank-id-${System.nanoTime()}"
        val e = assertThrows(IllegalArgumentException::class.java) {
            AvatarSDK.initialize(TestSdk.app(), " ", Configuration(region = region))
        }
        assertEquals(
            "Failed to initialize AvatarSDK: appId is required. Get your appId at https://console.avatar.example/",
            e.message,
        )
        assertTrue(StandInServer.received(region, "logs.example"))
    }

    @Test
    fun deviceSupportFollowsDenyListSocListThenScore() = runBlocking {
        // SM8650 is on the SoC list and SM-A125F on the deny list, which wins over it. An unlisted
        // SoC falls back to the score, where a CPU score of at least 40 decides.
        ShadowBuild.setModel("Pixel Test")
        ShadowBuild.setSystemOnChipModel("SM8650")
        assertTrue(AvatarSDK.isDeviceSupported())
        ShadowBuild.setModel("SM-A125F")
        assertFalse(AvatarSDK.isDeviceSupported())
        ShadowBuild.setModel("Pixel Test")
        ShadowBuild.setSystemOnChipModel("unlisted-soc")
        val score = AvatarSDK.deviceScore()
        assertEquals(99, score.gpuScore)
        assertTrue(score.cpuScore in 1..100)
        assertEquals(score.cpuScore >= 40, AvatarSDK.isDeviceSupported())
    }

    @Test
    fun trackedEventReachesTelemetryStandIn() {
        TestSdk.start()
        val event = "sdk_start_test_${System.nanoTime()}"
        SPLogger.track(LogLevel.ALL, event, "k" to "v")
        assertTrue(TestSdk.waitFor(15_000) { StandInServer.received(event, "telemetry.example") })
    }
}
