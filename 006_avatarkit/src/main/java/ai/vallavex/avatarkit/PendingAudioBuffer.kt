package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.model.driveningress.v2.Message

/**
 * Holds ClientAudioInput protos (CAI) until they are flushed.
 * On flush, the CAIs of the last buffered request are replayed and
 * the rest are dropped.
 */
internal class PendingAudioBuffer {

    data class FlushResult(val toReplay: List<Message>, val dropped: Int)

    private val messages = mutableListOf<Message>()

    val isEmpty: Boolean get() = messages.isEmpty()
    val count: Int get() = messages.size

    fun enqueue(message: Message) {
        messages.add(message)
    }

    /**
     * Partition buffered CAIs: replay the last request's CAIs
     * and flush all. Returns what to replay and how many were dropped.
     */
    fun flush(): FlushResult {
        // The buffer is snapshotted and then cleared, so it is empty afterwards even when the
        // early return below is taken.
        val buffered = messages.toList()
        messages.clear()
        // An empty buffer yields nothing to replay and zero dropped.
        val currentReqId = buffered.lastOrNull()?.clientAudioInput?.reqId
            ?: return FlushResult(emptyList(), 0)
        // Every CAI with the last request's id is kept, even if not contiguous. For example,
        // reqIds [a, b, a] replay both a's and drop 1.
        val toReplay = buffered.filter { it.clientAudioInput.reqId == currentReqId }
        val dropped = buffered.size - toReplay.size
        return FlushResult(toReplay, dropped)
    }

    fun clear() {
        messages.clear()
    }
}
