/*
 * Stores telemetry events as one JSON object per line in a file under the app's files directory,
 * and gives each event a rising numeric id. init must run first: it opens the file and resumes ids
 * after the highest one already stored. Until init runs, add returns -1 and getAll and take return
 * empty results. add appends and trims the oldest lines at the cap, getAll reads back in file
 * order, and take rewrites the file without chosen ids, all under one lock.
 */
package ai.vallavex.avatarkit

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object OtelEventStore {
    private const val TAG = "OtelEventStore"
    /**
     * Cap on non-blank lines: a full file of 10,000 lines drops to 9,999 and returns to 10,000
     * after the append.
     */
    private const val MAX_RECORDS = 10_000

    @Serializable
    data class StoredEvent(
        val id: Long,
        val event: String,
        val level: String,
        val contents: Map<String, String>,
        val timestamp: Long,
        val serverTimestamp: Long? = null,
    )

    private val json = Json {
        ignoreUnknownKeys = true
        /**
         * With this set, serverTimestamp is written even when it is null, so every line has the
         * same keys.
         */
        encodeDefaults = true
    }

    private val lock = Any()
    private var file: File? = null
    /**
     * Set by init from the file's contents and advanced only while the lock is held.
     */
    private val nextId = AtomicLong(1L)

    fun init(context: Context) {
        synchronized(lock) {
            // Repeat calls keep the first file and id counter.
            if (file != null) return
            val dir = File(context.filesDir, "avatarkit")
            if (!dir.exists()) dir.mkdirs()
            val f = File(dir, "otel_events.jsonl")
            if (!f.exists()) f.createNewFile()
            file = f
            var maxId = 0L
            try {
                f.useLines { lines ->
                    for (line in lines) {
                        if (line.isBlank()) continue
                        // A malformed line is skipped rather than aborting the scan, so one bad
                        // record does not reset ids.
                        runCatching {
                            val obj = json.parseToJsonElement(line) as JsonObject
                            val id = obj["id"]?.toString()?.toLongOrNull()
                            if (id != null && id > maxId) maxId = id
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to scan store for max id: ${t.message}")
            }
            // An empty or unreadable file makes ids start at 1.
            nextId.set(maxId + 1)
        }
    }

    fun add(event: String, level: String, contents: Map<String, String>, timestamp: Long, serverTimestamp: Long? = null): Long {
        return synchronized(lock) {
            // A return of -1 means init has not run or the append failed.
            val f = file ?: return -1
            // countLines reports 0 when the file cannot be read, so no trim happens in that case.
            val currentCount = countLines(f)
            // Drop the oldest records so the store stays within MAX_RECORDS.
            if (currentCount >= MAX_RECORDS) {
                trimOldest(f, (currentCount - MAX_RECORDS) + 1)
            }
            // The id is used up before the write, so a failed append leaves a gap instead of
            // reusing the number.
            val id = nextId.getAndIncrement()
            val record = StoredEvent(id, event, level, contents, timestamp, serverTimestamp)
            try {
                BufferedWriter(FileWriter(f, true)).use { w ->
                    w.write(json.encodeToString(StoredEvent.serializer(), record))
                    w.newLine()
                    w.flush()
                }
                id
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to append event: ${t.message}")
                -1
            }
        }
    }

    /**
     * Lines that do not decode as StoredEvent are skipped, and results come oldest first because
     * add only appends.
     */
    fun getAll(): List<StoredEvent> {
        synchronized(lock) {
            val f = file ?: return emptyList()
            val out = mutableListOf<StoredEvent>()
            try {
                f.useLines { lines ->
                    for (line in lines) {
                        if (line.isBlank()) continue
                        runCatching {
                            out.add(json.decodeFromString(StoredEvent.serializer(), line))
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to read store: ${t.message}")
            }
            return out
        }
    }

    /**
     * Returns only the ids found and removed, and ids absent from the file are left out. Every
     * line carrying a requested id is dropped, including duplicates, while lines whose id cannot
     * be parsed are kept.
     */
    fun take(ids: Collection<Long>): Set<Long> {
        if (ids.isEmpty()) return emptySet()
        return synchronized(lock) {
            val f = file ?: return emptySet()
            val idSet = ids.toHashSet()
            val taken = HashSet<Long>(idSet.size)
            val remaining = mutableListOf<String>()
            try {
                f.useLines { lines ->
                    for (line in lines) {
                        if (line.isBlank()) continue
                        val id = parseId(line)
                        if (id != null && idSet.contains(id)) {
                            taken.add(id)
                            continue
                        }
                        remaining.add(line)
                    }
                }
                // The rewrite replaces the file and keeps every non-blank line not taken, in
                // their original order.
                val tmp = File(f.path + ".tmp")
                BufferedWriter(FileWriter(tmp, false)).use { w ->
                    for (l in remaining) {
                        w.write(l)
                        w.newLine()
                    }
                    w.flush()
                }
                if (!tmp.renameTo(f)) throw IOException("rename failed")
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to take ids: ${t.message}")
                // On any failure, including a failed rename that leaves the original file in
                // place, an empty set is returned.
                taken.clear()
            }
            taken
        }
    }

    private fun parseId(line: String): Long? = runCatching {
        (json.parseToJsonElement(line) as JsonObject)["id"]?.toString()?.toLongOrNull()
    }.getOrNull()

    private fun countLines(f: File): Int = runCatching {
        f.useLines { it.count { l -> l.isNotBlank() } }
    }.getOrDefault(0)

    /**
     * Rewrites the file in place without its first dropCount non-blank lines, and blank lines are
     * discarded too. A failure is only logged, and add still appends afterwards.
     */
    private fun trimOldest(f: File, dropCount: Int) {
        try {
            val all = f.readLines().filter { it.isNotBlank() }
            val kept = all.drop(dropCount)
            BufferedWriter(FileWriter(f, false)).use { w ->
                for (l in kept) {
                    w.write(l)
                    w.newLine()
                }
                w.flush()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to trim oldest: ${t.message}")
        }
    }
}
