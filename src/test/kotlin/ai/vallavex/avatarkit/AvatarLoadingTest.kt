package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.assets.AssetMissingException
import ai.vallavex.avatarkit.assets.AvatarManager
import ai.vallavex.avatarkit.assets.AvatarManager.LoadProgress
import ai.vallavex.avatarkit.stubs.StandInServer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 3-5: load avatars, use them without the network, manage the cache and loads. */
@RunWith(RobolectricTestRunner::class)
class AvatarLoadingTest {
    @Before
    fun setUp() { TestSdk.start() }

    private fun load(id: String, compressed: Boolean = false, onProgress: ((LoadProgress) -> Unit)? = null) =
        runBlocking { withTimeout(20_000) { AvatarManager.load(id, compressed, onProgress) } }

    private fun failure(id: String, compressed: Boolean = false, onProgress: ((LoadProgress) -> Unit)? = null): Throwable =
        try { load(id, compressed, onProgress); throw AssertionError("load($id) succeeded") } catch (e: Exception) { e }

    /** Loads by id and returns what it saw, keeping no reference to the avatar. */
    private fun loadReports(id: String): List<LoadProgress> =
        mutableListOf<LoadProgress>().also { reports -> assertEquals(id, load(id) { reports += it }.id) }

    @Test
    fun loadReportsProgressThenRetrieveReadsTheCache() {
        val reports = loadReports("demo-avatar")
        assertEquals(LoadProgress.Downloading(0f), reports.first())
        assertEquals(LoadProgress.Completed, reports.last())
        val fractions = reports.filterIsInstance<LoadProgress.Downloading>().map { it.progress }
        assertEquals(fractions.sorted(), fractions)
        assertEquals(1f, fractions.last())
        // While the loaded avatar lives, retrieve answers it from memory; once collected, from disk.
        val held = AvatarManager.retrieve("demo-avatar")!!
        assertFalse(held.isFromCache)
        assertSame(held, AvatarManager.retrieve("demo-avatar"))
        assertTrue(TestSdk.waitFor { System.gc(); AvatarManager.retrieve("demo-avatar")?.isFromCache == true })
        assertNull(AvatarManager.retrieve("never-loaded"))
    }

    @Test
    fun unknownIdAndBrokenMetadataFail() {
        val unknown = failure("no-such-avatar") as AvatarKitException
        assertEquals(AvatarError.FailedToFetchAvatarMetadata, unknown.error)
        assertTrue(unknown.message, unknown.message.startsWith("HTTP 404"))
        assertEquals(AvatarError.InvalidAvatarMetadata, (failure(StandInServer.BROKEN_AVATAR_ID) as AvatarKitException).error)
    }

    @Test
    fun deriveReadsBundledAssets() {
        val avatar = AvatarManager.derive("avatars/demo")
        assertEquals("demo", avatar.id)
        assertFalse(avatar.isFromCache)
        assertSame(avatar, AvatarManager.derive("avatars/demo"))
        assertTrue(runCatching { AvatarManager.derive("avatars/none") }.exceptionOrNull() is AssetMissingException)
    }

    @Test
    fun cacheSizesAndClearing() = runBlocking {
        val id = "demo-avatar-2"
        load(id)
        val size = AvatarManager.getCacheSize(id)
        assertTrue(size > 0)
        assertTrue(AvatarManager.getAllCacheSize() >= size)
        AvatarManager.clear(id)
        assertEquals(0L, AvatarManager.getCacheSize(id))
        // Switching the model type downloads again, whatever memory holds.
        load(id, compressed = true)
        assertTrue(AvatarManager.getAllCacheSize() > 0)
        AvatarManager.clearAll()
        assertEquals(0L, AvatarManager.getAllCacheSize())
        load(id)
        assertTrue(AvatarManager.getCacheSize(id) > 0)
        AvatarManager.clearCache()
        assertEquals(0L, AvatarManager.getAllCacheSize())
    }

    @Test
    fun cancelLoadingEndsTheLoadWithItsFailure() {
        // Compressed: every other load of this id that can stay in memory is standard, so this one downloads.
        val error = failure("demo-avatar-2", compressed = true) {
            if (it is LoadProgress.Downloading) AvatarManager.cancelLoading("demo-avatar-2")
        }
        assertTrue(error.toString(), error is CancellationException)
        assertEquals("Canceled by user.", error.message)
    }
}
