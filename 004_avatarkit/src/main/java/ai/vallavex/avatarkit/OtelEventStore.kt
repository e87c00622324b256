/*
 * Keeps telemetry events as one JSON object per line in a file under the app's files directory,
 * holding at most MAX_RECORDS lines. init must run first: until it sets the file, add returns -1
 * and getAll and take return empty results. Every public call holds one lock and reads or rewrites
 * the whole file, so add, getAll and take never interleave. Ids come from an atomic counter seeded
 * one past the largest id on disk, so they keep rising across restarts.
 */
package ai.vallavex.avatarkit

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object OtelEventStore {
    private const val TAG = "OtelEventStore"
    private const val MAX_RECORDS = 10000

    @Serializable
    data class StoredEvent(
        val id: Long,
        val event: String,
        val level: String,
        val contents: Map<String, String>,
        val timestamp: Long,
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()
    private var file: File? = null
    private val nextId = AtomicLong(1)

    fun init(context: Context) {
        synchronized(lock) {
            // A second init is ignored, so the counter is seeded only once per process.
            if (file != null) return
            val dir = File(context.filesDir, "avatarkit")
            if (!dir.exists()) dir.mkdirs()
            val f = File(dir, "otel_events.jsonl")
            if (!f.exists()) {
                f.createNewFile()
            }
            file = f

            var maxId = 0L
            try {
                f.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (line.isBlank()) return@forEach
                        try {
                            val obj = json.parseToJsonElement(line) as? JsonObject ?: return@forEach
                            // A numeric id prints as digits, for example 42 becomes "42"; an id
                            // stored as a JSON string keeps its quotes, fails toLongOrNull and is
                            // skipped.
                            val id = obj["id"]?.toString()?.toLongOrNull() ?: return@forEach
                            if (id > maxId) maxId = id
                        } catch (_: Throwable) {}
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to scan store for max id: ${e.message}")
            }
            // An empty or unreadable file leaves maxId at 0, so numbering starts at 1.
            nextId.set(maxId + 1)
        }
    }

    fun add(event: String, level: String, contents: Map<String, String>, timestamp: Long): Long {
        synchronized(lock) {
            val f = file ?: return -1L
            val current = countLines(f)
            // Trimming happens before the append so the file ends at the cap: with 10000 lines,
            // one line is dropped and one added, leaving 10000.
            if (current >= MAX_RECORDS) {
                trimOldest(f, current - MAX_RECORDS + 1)
            }
            // The id is taken before the write, so a failed append leaves a gap in the sequence.
            val id = nextId.getAndIncrement()
            val record = StoredEvent(id, event, level, contents, timestamp)
            try {
                BufferedWriter(FileWriter(f, true)).use { w ->
                    w.write(json.encodeToString(StoredEvent.serializer(), record))
                    w.newLine()
                    w.flush()
                }
                return id
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to append event: ${e.message}")
                return -1L
            }
        }
    }

    fun getAll(): List<StoredEvent> {
        synchronized(lock) {
            val f = file ?: return emptyList()
            val out = mutableListOf<StoredEvent>()
            try {
                f.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (line.isBlank()) return@forEach
                        try {
                            // Lines that fail to decode are dropped from the result but stay in
                            // the file.
                            out.add(json.decodeFromString(StoredEvent.serializer(), line))
                        } catch (_: Throwable) {}
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to read store: ${e.message}")
            }
            return out
        }
    }

    /**
     * Remove the records whose ids are in [ids] and return the ids actually removed.
     * Read-all + rewrite under a single lock so add/take/trim never interleave.
     */
    fun take(ids: Collection<Long>): Set<Long> {
        // An empty request returns before taking the lock or touching the file.
        if (ids.isEmpty()) return emptySet()
        synchronized(lock) {
            val f = file ?: return emptySet()
            val wanted = ids.toHashSet()
            val taken = HashSet<Long>(wanted.size)
            val remaining = mutableListOf<String>()
            try {
                f.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (line.isBlank()) return@forEach
                        val id = parseId(line)
                        // Every line carrying a wanted id is removed, including duplicates; lines
                        // whose id cannot be parsed are always kept.
                        if (id != null && id in wanted) {
                            taken.add(id)
                        } else {
                            remaining.add(line)
                        }
                    }
                }
                // The file is only rewritten after the full read succeeds, so a read error leaves
                // it unchanged.
                BufferedWriter(FileWriter(f, false)).use { w ->
                    remaining.forEach {
                        w.write(it)
                        w.newLine()
                    }
                    w.flush()
                }
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to take ids: ${e.message}")
            }
            return taken
        }
    }

    private fun parseId(line: String): Long? = try {
        (json.parseToJsonElement(line) as? JsonObject)?.get("id")?.toString()?.toLongOrNull()
    } catch (_: Throwable) {
        null
    }

    /**
     * Blank lines are not counted, and a read failure counts as 0, which skips trimming.
     */
    private fun countLines(f: File): Int = try {
        f.bufferedReader().useLines { lines -> lines.count { it.isNotBlank() } }
    } catch (_: Throwable) {
        0
    }

    private fun trimOldest(f: File, dropCount: Int) {
        try {
            val all = f.readLines().filter { it.isNotBlank() }
            // Lines are appended in order, so the first lines are the oldest; dropping more than
            // exist leaves an empty file.
            val kept = all.drop(dropCount)
            BufferedWriter(FileWriter(f, false)).use { w ->
                kept.forEach {
                    w.write(it)
                    w.newLine()
                }
                w.flush()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to trim oldest: ${e.message}")
        }
    }
}
