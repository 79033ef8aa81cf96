package de.pellato.looper

import android.app.Application
import android.net.Uri
import de.pellato.looper.audio.AudioDecoder
import de.pellato.looper.audio.DecodedAudio
import de.pellato.looper.library.LibraryTrack

/** Decodes an opened library track from its stored copy. */
fun LooperViewModel.decodeOpenedTrack(opened: LibraryTrack): DecodedAudio =
    AudioDecoder.decode(
        getApplication<Application>(), Uri.fromFile(library.fileFor(opened)))
