/*
 * Streams a backup from a content URI into the Library and returns the import's string result.
 */
package de.pellato.looper

import android.app.Application
import android.net.Uri
import java.io.IOException

/** Imports a library backup from [uri] into the Library. */
suspend fun LooperViewModel.readLibraryBackup(uri: Uri): String {
    val resolver = getApplication<Application>().contentResolver
    val stream = resolver.openInputStream(uri) ?: throw IOException("Could not open the backup file")
    // A null import result raises the same IOException.
    return stream.use { library.importFrom(it) } ?: throw IOException("Could not open the backup file")
}
