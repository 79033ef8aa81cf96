/*
 * Keeps the track library on disk and in a StateFlow. Each imported file is copied under
 * files/library with the track id as its name, and index.json beside the copies holds the tracks
 * as a JSON array. Every change to the list goes through update, which, under a mutex, computes
 * the next list, writes the whole index and only then publishes it. Importing takes two calls:
 * copyIn copies the bytes and returns a track, and add records it. exportTo and importFrom move
 * the index, the copies and a settings JSON in and out as one zip under the same mutex.
 */
package de.pellato.looper.library

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import de.pellato.looper.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * The library: a copy of every imported file and one JSON index of the tracks, under the app's
 * files dir. A backup is a zip of the index, the copies and the settings.
 */
class LibraryRepository(private val context: Context) {
    /** The picked file could not be opened or read. */
    class UnreadableFileException(cause: Throwable? = null) : IOException(cause)

    /**
     * The directory is created and the index read right away, on the thread that constructs the
     * repository.
     */
    private val dir = File(context.filesDir, "library").apply { mkdirs() }
    private val index = File(dir, INDEX)
    private val mutex = Mutex()
    /**
     * A missing index means an empty library; index text that is not a JSON array throws here.
     */
    private val _tracks = MutableStateFlow(if (index.exists()) read(index) else emptyList())
    val tracks: StateFlow<List<LibraryTrack>> = _tracks

    private fun read(file: File): List<LibraryTrack> {
        val a = JSONArray(file.readText())
        return (0 until a.length()).map { LibraryTrack.fromJson(a.getJSONObject(it)) }
    }

    /**
     * The index is written before the flow changes, so a write that throws leaves the published
     * list as it was.
     */
    private suspend fun update(change: (List<LibraryTrack>) -> List<LibraryTrack>) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val next = change(_tracks.value)
            index.writeText(JSONArray(next.map { it.toJson() }).toString())
            _tracks.value = next
        }
    }

    suspend fun list(): List<LibraryTrack> = _tracks.value

    /** Inserts [track], or replaces the track with its id in place. */
    suspend fun add(track: LibraryTrack) = update { all ->
        if (all.any { it.id == track.id }) all.map { if (it.id == track.id) track else it } else all + track
    }

    /**
     * Removes by id, so passing the same track twice does no harm. The copies are deleted only
     * after the index no longer lists them.
     */
    suspend fun removeAll(tracks: List<LibraryTrack>) {
        val ids = tracks.map { it.id }.toSet()
        update { all -> all.filterNot { it.id in ids } }
        withContext(Dispatchers.IO) { tracks.forEach { fileFor(it).delete() } }
    }

    fun fileFor(track: LibraryTrack) = File(dir, track.id)

    /** Copies the file at [uri] into the library; the track is not added yet. */
    suspend fun copyIn(resolver: ContentResolver, uri: Uri, displayName: String): Pair<LibraryTrack, File> =
        withContext(Dispatchers.IO) {
            // Only a known audio extension at the end is cut: "Song.MP3" becomes "Song", while
            // "notes.txt" stays as it is. A name left empty falls back to the untitled string.
            val title = displayName.replace(AUDIO_EXTENSION, "").trim()
                .ifEmpty { context.getString(R.string.untitled_track) }
            // The random UUID is both the track id and its copy's file name, so importing one file
            // twice gives two tracks.
            val track = LibraryTrack(UUID.randomUUID().toString(), title, displayName)
            val file = fileFor(track)
            try {
                (resolver.openInputStream(uri) ?: throw IOException("no stream")).use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            } catch (e: Exception) {
                // A partial copy is removed before the failure is raised, so nothing stays behind
                // for a track that was never returned.
                file.delete()
                throw UnreadableFileException(e)
            }
            track to file
        }

    suspend fun exportTo(out: OutputStream, settingsJson: String) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val zip = ZipOutputStream(out)
            zip.putNextEntry(ZipEntry(SETTINGS))
            zip.write(settingsJson.toByteArray())
            zip.putNextEntry(ZipEntry(INDEX))
            // A library that has never written its index exports an empty array.
            zip.write(index.takeIf { it.exists() }?.readBytes() ?: "[]".toByteArray())
            // Each copy goes in as files/ plus the id; a track whose copy is missing makes the
            // export throw.
            for (track in _tracks.value) {
                zip.putNextEntry(ZipEntry(FILES + track.id))
                fileFor(track).inputStream().use { it.copyTo(zip) }
            }
            // finish completes the zip without closing out, which stays open for the caller.
            zip.finish()
        }
    }

    /**
     * Replaces the library with the backup in [input] and returns its settings JSON, or null when
     * [input] is no backup; then the library stays as it was.
     */
    suspend fun importFrom(input: InputStream): String? = mutex.withLock {
        withContext(Dispatchers.IO) {
            // The backup is unpacked into a fresh cache folder first; the library itself is
            // touched only after the checks below pass.
            val staging = File(context.cacheDir, "restore").apply { deleteRecursively(); mkdirs() }
            try {
                var settings: String? = null
                ZipInputStream(input).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        // Staged files are named by the last path segment. A files/ entry is kept
                        // only when nothing follows files/ but a plain name, so an entry such as
                        // files/a/b or ../x is not written.
                        val name = entry.name.substringAfterLast('/')
                        when {
                            entry.name == SETTINGS -> settings = zip.readBytes().decodeToString()
                            entry.name == INDEX || entry.name == FILES + name ->
                                File(staging, name).outputStream().use { zip.copyTo(it) }
                        }
                    }
                }
                val newIndex = File(staging, INDEX)
                // A backup needs both settings.json and index.json; otherwise null comes back and
                // the library is not touched.
                if (settings == null || !newIndex.exists()) return@withContext null
                val tracks = read(newIndex)
                // Every track in the new index must have its copy, and one missing file rejects
                // the whole backup.
                if (tracks.any { !File(staging, it.id).exists() }) return@withContext null
                // The old library, index included, is cleared before the staged files are copied
                // in. The flow is then set directly, because the copied index is already the file
                // on disk.
                dir.listFiles()?.forEach { it.delete() }
                staging.listFiles()?.forEach { it.copyTo(File(dir, it.name), overwrite = true) }
                _tracks.value = tracks
                settings
            } catch (e: Exception) {
                // Any error, such as a malformed zip or index, also gives null.
                null
            } finally {
                // The staging folder is removed whatever the outcome.
                staging.deleteRecursively()
            }
        }
    }

    private companion object {
        const val INDEX = "index.json"
        const val SETTINGS = "settings.json"
        const val FILES = "files/"
        val AUDIO_EXTENSION = Regex("\\.(wav|mp3|m4a|aac|ogg|oga|opus|flac|3gp|mp4|amr|mid|midi)$", RegexOption.IGNORE_CASE)
    }
}
