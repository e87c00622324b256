/*
 * Waits up to 1000 ms for the given job through CleanupJoin, returning null if the job has not
 * completed by then and Unit otherwise.
 */
package ai.vallavex.avatarkit.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

private const val RESOURCE_CLEANUP_TIMEOUT_MS = 1000L

internal class CleanupTimeout(
    private val job: Job,
) : suspend CoroutineScope.() -> Unit? {
    override suspend fun invoke(p1: CoroutineScope): Unit? =
        withTimeoutOrNull(RESOURCE_CLEANUP_TIMEOUT_MS, CleanupJoin(job))
}
