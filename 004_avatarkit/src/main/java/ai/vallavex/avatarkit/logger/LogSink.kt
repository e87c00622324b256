package ai.vallavex.avatarkit.logger

import ai.vallavex.avatarkit.network.HttpClientProvider
import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileWriter
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.GZIPOutputStream
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Internal log persistence and upload service.
 *
 * Responsibilities:
 * - Buffer log entries in memory
 * - Flush to timestamped JSONL files (max 1000 entries per file)
 * - Upload logs via gzip-compressed POST request
 * - Delete files after successful upload (HTTP 200)
 */
internal object LogSink {
    private const val TAG = "LogSink"

    // Log storage
    private const val MAX_ENTRIES_PER_FILE = 1000
    private const val MAX_FILES = 5 // Keep up to 5 log files

    // Batch processing
    private const val BATCH_SIZE = 100
    private const val FLUSH_INTERVAL_MS = 10_000L // 10 seconds

    // Upload endpoint
    private const val UPLOAD_URL = "https://upload.example/batch-upload-log"

    // Memory buffer
    private val memoryBuffer = ConcurrentLinkedQueue<LogEntry>()

    // File management
    private var logsDirectory: File? = null
    private var currentFile: File? = null
    private var currentWriter: BufferedWriter? = null
    private var currentFileEntryCount = 0

    // Coroutines
    private val scope = CoroutineScope(Dispatchers.IO)
    private var flushJob: Job? = null
    /**
     * Guards currentFile, currentWriter and currentFileEntryCount, which are not thread-safe on
     * their own.
     */
    private val writeMutex = Mutex()

    // JSON encoder
    private val json =
        Json {
            prettyPrint = false
            encodeDefaults = true
        }

    /**
     * Initialize LogSink with application context.
     *
     * @param context Application context for file storage
     */
    fun init(context: Context) {
        logsDirectory =
            File(context.filesDir, "avatarkit/logs").apply {
                if (!exists()) {
                    mkdirs()
                }
            }

        // Resume existing file if it has space
        recoverFileState()

        startPeriodicFlush()
    }

    /**
     * Append log entry to memory buffer.
     * Automatically flushes to disk when buffer is full.
     */
    fun append(entry: LogEntry) {
        memoryBuffer.offer(entry)

        // Every append made while 100 or more entries are queued launches another flush.
        // writeMutex serializes these flushes, and later ones return early once the buffer has
        // been drained.
        if (memoryBuffer.size >= BATCH_SIZE) {
            scope.launch {
                flushToFile()
            }
        }
    }

    /**
     * Manually trigger flush to file.
     * Uses write mutex to prevent concurrent access.
     */
    suspend fun flushToFile() {
        if (memoryBuffer.isEmpty()) return

        writeMutex.withLock {
            val entriesToWrite = mutableListOf<LogEntry>()
            // At most BATCH_SIZE * 2 = 200 entries are taken per call. Anything beyond that stays
            // queued for the next flush.
            while (memoryBuffer.isNotEmpty() && entriesToWrite.size < BATCH_SIZE * 2) {
                memoryBuffer.poll()?.let { entriesToWrite.add(it) }
            }

            if (entriesToWrite.isEmpty()) return

            try {
                ensureFileReady()
                for (entry in entriesToWrite) {
                    val writer = currentWriter ?: break
                    writer.write(json.encodeToString(entry))
                    writer.newLine()
                    currentFileEntryCount++
                    if (currentFileEntryCount >= MAX_ENTRIES_PER_FILE) {
                        writer.flush()
                        rotateFile()
                    }
                }
                currentWriter?.flush()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to write logs to file", e)
            }
        }
    }

    /**
     * Upload all stored logs to remote server.
     *
     * @return Result with uploaded entry count or error
     */
    suspend fun uploadLogs(): Result<Int> {
        return writeMutex.withLock {
            try {
                // The lock is already held here and a coroutine Mutex is not reentrant, so the
                // internal flush is used instead of flushToFile, which would wait on writeMutex
                // forever.
                flushToFileInternal()

                val directory = logsDirectory ?: return@withLock Result.failure(IllegalStateException("LogSink not initialized"))

                // Get all log files
                val logFiles =
                directory.listFiles { file ->
                    file.name.startsWith("logs_") && file.name.endsWith(".jsonl")
                }?.sortedBy { it.name } ?: emptyList()

                // With no files, success(0) is returned without sending a request.
                if (logFiles.isEmpty()) {
                    return@withLock Result.success(0)
                }

                // Read all entries at once
                val allEntries = mutableListOf<LogEntry>()
                for (file in logFiles) {
                    file.useLines { lines ->
                        lines.filter { it.isNotBlank() }.forEach { line ->
                            try {
                                // Lines that fail to parse are skipped, but they are still deleted
                                // along with their file once the upload succeeds.
                                allEntries.add(json.decodeFromString<LogEntry>(line))
                            } catch (e: Exception) {
                                Log.w(TAG, "Failed to parse log entry: $line", e)
                            }
                        }
                    }
                }

                if (allEntries.isEmpty()) {
                    return@withLock Result.success(0)
                }

                // Build payload and compress
                val payload = LogUploadPayload(logs = allEntries)
                val jsonData = json.encodeToString(payload).toByteArray(Charsets.UTF_8)
                val gzippedData = gzip(jsonData)

                // Build request
                val request =
                    Request.Builder()
                        .url(UPLOAD_URL)
                        .header("Content-Encoding", "gzip")
                        .post(gzippedData.toRequestBody("application/json".toMediaType()))
                        .build()

                // Execute on IO dispatcher
                val response = withContext(Dispatchers.IO) {
                    HttpClientProvider.sharedClient.newCall(request).execute()
                }

                // Only exactly 200 counts as success. Any other status keeps every file for the
                // next upload.
                if (response.code == 200) {
                    response.close()
                    Log.i(TAG, "Uploaded ${allEntries.size} logs")

                    // Delete uploaded files (close active file first)
                    closeCurrentFile()
                    logFiles.forEach { it.delete() }

                    // Reset state
                    currentFileEntryCount = 0

                    Result.success(allEntries.size)
                } else {
                    response.close()
                    Log.e(TAG, "Upload failed with status ${response.code}")
                    Result.failure(RuntimeException("Upload failed with status ${response.code}"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to upload logs", e)
                Result.failure(e)
            }
        }
    }

    /**
     * Shutdown LogSink and flush all pending data.
     */
    fun shutdown() {
        flushJob?.cancel()
        // The flush runs asynchronously, so shutdown returns before the data is written.
        scope.launch {
            writeMutex.withLock {
                flushToFileInternal()
                closeCurrentFile()
            }
        }
    }

    /**
     * Recover file state from existing log files.
     */
    private fun recoverFileState() {
        val directory = logsDirectory ?: return

        closeCurrentFile()
        // Get most recent log file
        val latestFile =
        directory.listFiles { file ->
            file.name.startsWith("logs_") && file.name.endsWith(".jsonl")
        }?.sortedByDescending { it.name }?.firstOrNull()

        if (latestFile != null) {
            // One entry is written per line, so the line count is the entry count.
            currentFileEntryCount = latestFile.useLines { it.count() }

            // If not full, reopen for appending
            if (currentFileEntryCount < MAX_ENTRIES_PER_FILE) {
                currentFile = latestFile
                currentWriter = BufferedWriter(FileWriter(latestFile, true))
            }
        }
    }

    /**
     * Start periodic flush coroutine.
     */
    private fun startPeriodicFlush() {
        // Calling init again cancels the earlier loop, so only one periodic flush runs at a time.
        flushJob?.cancel()
        flushJob =
        scope.launch {
            // This loop only ends when flushJob is cancelled.
            while (true) {
                delay(FLUSH_INTERVAL_MS)
                writeMutex.withLock {
                    flushToFileInternal()
                }
            }
        }
    }

    /**
     * Ensure a log file is ready for writing.
     */
    private fun ensureFileReady() {
        if (currentFile == null || currentWriter == null) {
            createNewFile()
        }
    }

    /**
     * Create a new log file with timestamp.
     */
    private fun createNewFile() {
        closeCurrentFile()

        val directory = logsDirectory ?: return
        val timestamp = System.currentTimeMillis()
        // Name order matches creation order as long as the millisecond timestamps have the same
        // number of digits.
        val fileName = "logs_$timestamp.jsonl"

        currentFile = File(directory, fileName)
        currentWriter = BufferedWriter(FileWriter(currentFile!!, true))
        currentFileEntryCount = 0

        // Cleanup runs after the new file exists, so the new file counts as one of the kept files.
        cleanupOldFiles()
    }

    /**
     * Rotate to a new file.
     */
    private fun rotateFile() {
        createNewFile()
    }

    /**
     * Close current file writer.
     */
    private fun closeCurrentFile() {
        try {
            currentWriter?.flush()
            currentWriter?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to close file writer", e)
        }
        currentWriter = null
        currentFile = null
    }

    /**
     * Clean up old log files, keeping only the most recent ones.
     */
    private fun cleanupOldFiles() {
        val directory = logsDirectory ?: return
        val files =
            directory.listFiles { file ->
                file.name.startsWith("logs_") && file.name.endsWith(".jsonl")
            }?.sortedBy { it.name } ?: return

        if (files.size > MAX_FILES) {
            // This keeps the newest MAX_FILES by name. For example, with 7 files the oldest 2 are
            // deleted; the open file is never deleted.
            val toDelete = files.dropLast(MAX_FILES)
            toDelete.forEach { file ->
                if (file != currentFile) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Internal flush to file (without coroutine context).
     */
    private fun flushToFileInternal() {
        while (memoryBuffer.isNotEmpty()) {
            val entry = memoryBuffer.poll() ?: break
            try {
                ensureFileReady()
                val writer = currentWriter ?: return

                writer.write(json.encodeToString(entry))
                writer.newLine()
                currentFileEntryCount++

                if (currentFileEntryCount >= MAX_ENTRIES_PER_FILE) {
                    // No explicit flush is needed here, because rotateFile closes the writer and
                    // closeCurrentFile flushes it first.
                    rotateFile()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to write log entry", e)
            }
        }
        currentWriter?.flush()
    }

    /**
     * Compress data using gzip.
     */
    private fun gzip(data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        // use() closes the gzip stream so its trailer is written before the bytes are read back.
        GZIPOutputStream(bos).use { it.write(data) }
        return bos.toByteArray()
    }
}
