package de.pellato.looper

import android.app.Application
import android.net.Uri

import de.pellato.looper.audio.AudioDecoder
import de.pellato.looper.audio.DecodedAudio
import de.pellato.looper.library.LibraryTrack

import java.io.File

import kotlin.jvm.internal.Ref

// Copies the picked file into the library and returns the decode of the stored copy. A copy that
// won't decode is deleted again; `added` carries the new library entry out to the caller.
internal suspend fun LooperViewModel.importAndOpenTrack(
    uri: Uri,
    displayName: String,
    added: Ref.ObjectRef<LibraryTrack>,
): DecodedAudio {
    val (track, file) = library.copyIn(
        getApplication<Application>().contentResolver, uri, displayName,
    )
    // The stored copy is decoded, so a failed decode deletes it and rethrows, leaving the library
    // unchanged.
    val audio = try {
        AudioDecoder.decode(getApplication<Application>(), Uri.fromFile(file))
    } catch (t: Throwable) {
        file.delete()
        throw t
    }
    // Duration comes from the decode, so the entry is only added once decoding succeeds.
    val sized = track.copy(durationMs = audio.durationMs, addedAt = System.currentTimeMillis())
    library.add(sized)
    added.element = sized
    return audio
}
