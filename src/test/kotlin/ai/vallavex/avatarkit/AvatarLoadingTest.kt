package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.assets.AssetMissingException
import ai.vallavex.avatarkit.assets.AvatarManager
import ai.vallavex.avatarkit.assets.AvatarManager.LoadProgress
import ai.vallavex.avatarkit.stubs.StandInServer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

private const val ID = "demo-avatar"

/**
 * Load avatars, use them without the network, manage the cache and loads. Other classes
 * load ID too (standard model), so a load that must download first loads the other model type.
 */
@RunWith(RobolectricTestRunner::class)
class AvatarLoadingTest {
    @Before
    fun setUp() { TestSdk.start() }

    /** Loads as an app does, from the main thread, which runs the progress callbacks meanwhile. */
    private fun load(id: String, compressed: Boolean = false, onProgress: ((LoadProgress) -> Unit)? = null): Avatar {
        val task = CoroutineScope(Dispatchers.Main).async { AvatarManager.load(id, compressed, onProgress) }
        // The main-dispatched coroutine only advances when the looper is idled, so waitFor idles
        // it on every poll. await then returns the avatar or rethrows the load's exception.
        assertTrue(TestSdk.waitFor { ShadowLooper.idleMainLooper(); task.isCompleted })
        return runBlocking { task.await() }
    }

    private fun failure(id: String, compressed: Boolean = false, onProgress: ((LoadProgress) -> Unit)? = null): Throwable =
        try { load(id, compressed, onProgress); throw AssertionError("load($id) succeeded") } catch (e: Exception) { e }

    @Test
    fun loadReportsProgressThenRetrieveReadsTheCache() {
        // Loading the compressed type first makes the standard load below download, as the class
        // comment describes. That load therefore reports progress and is not from cache.
        load(ID, compressed = true)
        val reports = mutableListOf<LoadProgress>()
        // While the loaded avatar lives, retrieve answers it from memory (no local keeps it here).
        assertTrue(load(ID) { reports += it }.let { !it.isFromCache && AvatarManager.retrieve(ID) === it })
        assertEquals(LoadProgress.Downloading(0f), reports.first())
        assertEquals(LoadProgress.Completed, reports.last())
        val fractions = reports.filterIsInstance<LoadProgress.Downloading>().map { it.progress }
        assertEquals(fractions.sorted(), fractions)
        assertEquals(1f, fractions.last())
        // Once it is collected, retrieve reads the disk cache.
        assertTrue(TestSdk.waitFor { System.gc(); AvatarManager.retrieve(ID)?.isFromCache == true })
        assertNull(AvatarManager.retrieve("never-loaded"))
        // Metadata cut short (an interrupted rewrite) is a miss, and the next load fetches the avatar again.
        val meta = File(AvatarSDK.context.cacheDir, "avatars_v2/$ID/metadata.json")
        // Keeping only the first 10 characters leaves the metadata JSON unparseable.
        meta.writeText(meta.readText().take(10))
        assertTrue(TestSdk.waitFor { System.gc(); AvatarManager.retrieve(ID) == null })
        assertEquals(ID, load(ID).id)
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
        // The id comes out as demo, the last segment of the asset path. A second derive returns
        // the same instance, and a missing asset folder throws AssetMissingException.
        val avatar = AvatarManager.derive("avatars/demo")
        assertEquals("demo", avatar.id)
        assertFalse(avatar.isFromCache)
        assertSame(avatar, AvatarManager.derive("avatars/demo"))
        assertTrue(runCatching { AvatarManager.derive("avatars/none") }.exceptionOrNull() is AssetMissingException)
    }

    @Test
    fun cacheSizesAndClearing() = runBlocking {
        load(ID, compressed = true)
        load(ID)
        val size = AvatarManager.getCacheSize(ID)
        assertTrue(size > 0)
        assertTrue(AvatarManager.getAllCacheSize() >= size)
        // clear empties one avatar's cache, while clearAll and clearCache each bring the total
        // down to 0.
        AvatarManager.clear(ID)
        assertEquals(0L, AvatarManager.getCacheSize(ID))
        load(ID, compressed = true)
        assertTrue(AvatarManager.getAllCacheSize() > 0)
        AvatarManager.clearAll()
        assertEquals(0L, AvatarManager.getAllCacheSize())
        load(ID)
        assertTrue(AvatarManager.getCacheSize(ID) > 0)
        AvatarManager.clearCache()
        assertEquals(0L, AvatarManager.getAllCacheSize())
    }

    @Test
    fun cancelLoadingEndsTheLoadWithItsFailure() {
        load(ID)
        // The standard load above makes this compressed load download, so a Downloading report
        // arrives. Cancelling from inside that progress callback ends the load with a
        // CancellationException.
        val error = failure(ID, compressed = true) { if (it is LoadProgress.Downloading) AvatarManager.cancelLoading(ID) }
        assertTrue(error.toString(), error is CancellationException)
        assertEquals("Canceled by user.", error.message)
    }
}
