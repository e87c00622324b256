/*
 * Suspending block that waits for the given job to complete and ignores its scope argument.
 */
package ai.vallavex.avatarkit.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CleanupJoin(
    private val job: Job,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        job.join()
    }
}
