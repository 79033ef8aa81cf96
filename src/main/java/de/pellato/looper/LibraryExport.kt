package de.pellato.looper

import android.app.Application
import android.net.Uri

import java.io.IOException

// Exports the library together with the settings JSON to the given destination, after saving
// the pending loop state.
internal suspend fun LooperViewModel.exportLibraryTo(uri: Uri) {
    // Flushed first so the export includes the loop state still pending.
    flushLoopState()
    // A null output stream becomes an IOException; use closes the stream afterwards.
    val resolver = getApplication<Application>().contentResolver
    (resolver.openOutputStream(uri) ?: throw IOException("Could not open the destination file"))
        .use { library.exportTo(it, settingsJson()) }
}
