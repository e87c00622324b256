/*
 * Buffers log entries in memory, writes them as JSON lines into rotating files under the app's
 * files directory, and uploads every stored file as one gzipped JSON batch. append queues entries
 * and starts a background flush once the queue holds a batch; a periodic coroutine started by init
 * also flushes. Writing, uploading and shutdown share writeMutex, which guards the open file, its
 * writer and its line count. init must run first so that files have a directory to live in. After
 * a successful upload the files it read are deleted, and the next write starts a fresh file.
 */
package ai.vallavex.avatarkit.logger

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal object LogSink {
    private const val TAG = "LogSink"
    /**
     * Lines per file; reaching this count closes the file and starts a new one.
     */
    private const val MAX_ENTRIES_PER_FILE = 1000
    /**
     * Most log files kept; older ones are deleted each time a new file is created.
     */
    private const val MAX_FILES = 5
    private const val BATCH_SIZE = 100
    private const val FLUSH_INTERVAL_MS = 10000L
    private const val UPLOAD_URL = "https://logs.example/batch-upload-log"

    private val memoryBuffer = ConcurrentLinkedQueue<LogEntry>()
    /**
     * State of the open file; flushToFile, uploadLogs and shutdown change it while holding
     * writeMutex, and init sets it up.
     */
    private var currentFile: File? = null
    private var currentWriter: BufferedWriter? = null
    private var currentFileEntryCount = 0
    private var logsDirectory: File? = null
    private var flushJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    private val writeMutex = Mutex()

    /**
     * encodeDefaults makes fields left at their default values still appear in each written line.
     */
    private val json =
        Json {
            encodeDefaults = true
        }

    /**
     * Calling init again restarts the periodic flush, because startPeriodicFlush cancels the
     * previous job.
     */
    fun init(context: Context) {
        val dir = File(context.filesDir, "avatarkit/logs")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        logsDirectory = dir
        recoverFileState()
        startPeriodicFlush()
    }

    /**
     * Never blocks the caller; at 100 or more queued entries every append launches another flush,
     * and flushes that find the queue already drained return early.
     */
    fun append(entry: LogEntry) {
        memoryBuffer.offer(entry)
        if (memoryBuffer.size >= BATCH_SIZE) {
            scope.launch {
                flushToFile()
            }
        }
    }

    /**
     * Moves at most 200 entries per call, so the rest wait for the next trigger; with 250 queued,
     * 200 are written and 50 stay in memory.
     */
    suspend fun flushToFile() {
        if (memoryBuffer.isEmpty()) {
            return
        }

        writeMutex.withLock {
            val entriesToWrite = mutableListOf<LogEntry>()
            while (memoryBuffer.isNotEmpty() && entriesToWrite.size < BATCH_SIZE * 2) {
                memoryBuffer.poll()?.let { entriesToWrite.add(it) }
            }

            // Another flush may have drained the queue between the emptiness check and taking the
            // lock.
            if (entriesToWrite.isEmpty()) {
                return
            }

            try {
                ensureFileReady()
                entriesToWrite.forEach { entry ->
                    currentWriter?.let { writer ->
                        val jsonLine = json.encodeToString(LogEntry.serializer(), entry)
                        writer.write(jsonLine)
                        writer.newLine()
                        currentFileEntryCount++

                        if (currentFileEntryCount >= MAX_ENTRIES_PER_FILE) {
                            // Flushing before rotation keeps all 1000 lines in the finished file;
                            // rotation then starts a new file at count zero.
                            writer.flush()
                            rotateFile()
                        }
                    }
                }

                currentWriter?.flush()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to write logs to file", e)
            }
        }
    }

    /**
     * Holds the lock through reading, sending and deleting, so no write can append to a file
     * between being read and being deleted. Returns the number of uploaded entries, zero when
     * nothing is stored, or a failure; on failure the files stay for a later attempt.
     */
    suspend fun uploadLogs(): Result<Int> =
        writeMutex.withLock {
            try {
                // Drains the whole buffer, with no 200 cap, so the upload includes everything
                // appended so far.
                flushToFileInternal()
                val dir =
                    logsDirectory
                        ?: return Result.failure(
                            IllegalStateException("LogSink not initialized"),
                        )

                // File names carry a millisecond timestamp, so sorting by name sends older files
                // first.
                val logFiles =
                    dir.listFiles { file ->
                        file.name.startsWith("logs_") && file.name.endsWith(".jsonl")
                    }?.sortedBy { it.name } ?: emptyList()

                if (logFiles.isEmpty()) {
                    return Result.success(0)
                }

                val allEntries = mutableListOf<LogEntry>()
                logFiles.forEach { file ->
                    file.useLines { lines ->
                        lines.forEach { line ->
                            if (line.isNotBlank()) {
                                try {
                                    allEntries.add(
                                        json.decodeFromString<LogEntry>(
                                            LogEntry.serializer(),
                                            line,
                                        ),
                                    )
                                } catch (e: Exception) {
                                    // Unparsable lines are skipped, and they are deleted along
                                    // with their file after a successful upload.
                                    Log.w(TAG, "Failed to parse log entry: $line", e)
                                }
                            }
                        }
                    }
                }

                if (allEntries.isEmpty()) {
                    return Result.success(0)
                }

                val uploadPayload = LogUploadPayload(logs = allEntries)
                val jsonData = json.encodeToString(LogUploadPayload.serializer(), uploadPayload)
                // The body is gzip-compressed, and the Content-Encoding header tells the server
                // so.
                val gzippedData = gzip(jsonData.toByteArray())

                val request =
                    Request.Builder()
                        .url(UPLOAD_URL)
                        .header("Content-Encoding", "gzip")
                        .post(
                            gzippedData.toRequestBody("application/json".toMediaType()),
                        )
                        .build()

                val response: Response =
                    withContext(Dispatchers.IO) {
                        getHttpClient().sendRequest(request)
                    }

                // Only status 200 counts as success; any other code, including other 2xx codes,
                // keeps the files.
                if (response.code == 200) {
                    response.close()
                    Log.i(TAG, "Uploaded ${allEntries.size} logs")
                    // The writer is closed before deleting, so the next write creates a new file
                    // instead of appending to a deleted one.
                    closeCurrentFile()
                    logFiles.forEach { file ->
                        file.delete()
                    }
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

    /**
     * Returns at once; draining the buffer and closing the file happen on a background coroutine
     * after the timer is cancelled.
     */
    fun shutdown() {
        flushJob?.cancel()
        scope.launch {
            writeMutex.withLock {
                flushToFileInternal()
                closeCurrentFile()
            }
        }
    }

    /**
     * Resumes appending to the newest file when it holds fewer than 1000 lines. If it is full, the
     * count stays at or above the limit with no writer open, so the next write creates a new file.
     */
    private fun recoverFileState() {
        val dir = logsDirectory ?: return
        val files =
            dir.listFiles { file ->
                file.name.startsWith("logs_") && file.name.endsWith(".jsonl")
            }?.sortedByDescending { it.name }

        closeCurrentFile()
        val latestFile = files?.firstOrNull()
        if (latestFile != null) {
            // Counts every line, blank ones included, toward the file's limit.
            currentFileEntryCount = latestFile.useLines { lines -> lines.count() }
            if (currentFileEntryCount < MAX_ENTRIES_PER_FILE) {
                currentFile = latestFile
                currentWriter = BufferedWriter(FileWriter(latestFile, true))
            }
        }
    }

    private fun startPeriodicFlush() {
        flushJob?.cancel()
        flushJob =
            scope.launch {
                // Runs until cancelled by shutdown or by a later init.
                while (true) {
                    delay(FLUSH_INTERVAL_MS)
                    flushToFile()
                }
            }
    }

    @Throws(IOException::class)
    private fun ensureFileReady() {
        if (currentFile == null || currentWriter == null) {
            createNewFile()
        }
    }

    /**
     * Names the file by the current time in milliseconds and opens it for append, then prunes so
     * the new file counts toward the limit.
     */
    @Throws(IOException::class)
    private fun createNewFile() {
        closeCurrentFile()
        val dir = logsDirectory ?: return
        val timestamp = System.currentTimeMillis()
        val fileName = "logs_$timestamp.jsonl"
        currentFile = File(dir, fileName)
        currentWriter = BufferedWriter(FileWriter(currentFile, true))
        currentFileEntryCount = 0
        cleanupOldFiles()
    }

    @Throws(IOException::class)
    private fun rotateFile() {
        createNewFile()
    }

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
     * Keeps the five newest files by name; with seven files, the two oldest are deleted unless one
     * is the open file.
     */
    private fun cleanupOldFiles() {
        val dir = logsDirectory ?: return
        val files =
            dir.listFiles { file ->
                file.name.startsWith("logs_") && file.name.endsWith(".jsonl")
            }?.sortedBy { it.name } ?: return

        if (files.size > MAX_FILES) {
            val filesToDelete = files.dropLast(MAX_FILES)
            filesToDelete.forEach { file ->
                if (file != currentFile) {
                    file.delete()
                }
            }
        }
    }

    /**
     * The caller must hold writeMutex. Unlike flushToFile this empties the whole queue, rotating
     * as often as needed.
     */
    private fun flushToFileInternal() {
        while (memoryBuffer.isNotEmpty()) {
            val entry = memoryBuffer.poll() ?: break
            try {
                ensureFileReady()
                // No writer available: leave the remaining entries buffered
                val writer = currentWriter ?: return
                val jsonLine = json.encodeToString(LogEntry.serializer(), entry)
                writer.write(jsonLine)
                writer.newLine()
                currentFileEntryCount++

                if (currentFileEntryCount >= MAX_ENTRIES_PER_FILE) {
                    rotateFile()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to write log entry", e)
            }
        }
        currentWriter?.flush()
    }

    private fun gzip(data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer, before the bytes are read out.
        GZIPOutputStream(bos).use { it.write(data) }
        return bos.toByteArray()
    }
}
