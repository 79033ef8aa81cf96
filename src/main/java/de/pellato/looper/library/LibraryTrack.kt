/*
 * Defines a library track, its saved loops and arrangement steps, and the JSON form each track
 * takes in the index. toJson writes nested objects for region, zoom and grid, and arrays for
 * loops, arrangement and chords; fromJson reads the same keys back. The timestamps, duration and
 * flags are read with opt and fall back to 0 or false, and a missing loops or arrangement array
 * reads as empty. id, title and displayName, and the fields inside a present grid, loop, step or
 * region, are required, and fromJson throws when one is missing.
 */
package de.pellato.looper.library

import de.pellato.looper.BeatGridState
import de.pellato.looper.GridSource
import de.pellato.looper.LoopRegion
import de.pellato.looper.audio.Chord
import de.pellato.looper.audio.ChordSpan
import de.pellato.looper.audio.ChordTrack
import org.json.JSONArray
import org.json.JSONObject

/** A saved loop of a track: a name and its region. */
data class SavedLoop(val id: String, val name: String, val startFrac: Float, val endFrac: Float)

/** One step of a track's arrangement: a saved loop and how often it plays. */
data class ArrangementStep(val loopId: String, val repeats: Int = 1)

/** A track of the library, with the state the looper keeps for it. */
data class LibraryTrack(
    val id: String,
    val title: String,
    val displayName: String,
    val durationMs: Long = 0,
    val addedAt: Long = 0,
    val lastOpenedAt: Long = 0,
    val region: LoopRegion? = null,
    val grid: BeatGridState? = null,
    val loops: List<SavedLoop> = emptyList(),
    val arrangement: List<ArrangementStep> = emptyList(),
    val arrangeOn: Boolean = false,
    val repeatWhole: Boolean = false,
    val chords: ChordTrack? = null,
    val zoom: LoopRegion? = null,
) {
    /**
     * A null region, zoom, grid or chords goes to put as null, which JSONObject treats as removing
     * the key, so the field is simply absent.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("displayName", displayName).put("durationMs", durationMs)
        .put("addedAt", addedAt).put("lastOpenedAt", lastOpenedAt)
        .put("region", region?.let(::regionJson)).put("zoom", zoom?.let(::regionJson))
        .put("grid", grid?.let {
            // Floats are widened to doubles here and narrowed back with toFloat on reading, which
            // returns the same Float.
            JSONObject().put("bpm", it.bpm.toDouble()).put("firstBeatSec", it.firstBeatSec.toDouble())
                .put("beatsPerBar", it.beatsPerBar).put("countInBars", it.countInBars)
                .put("snap", it.snap).put("source", it.source.name)
        })
        .put("loops", JSONArray(loops.map {
            JSONObject().put("id", it.id).put("name", it.name)
                .put("start", it.startFrac.toDouble()).put("end", it.endFrac.toDouble())
        }))
        .put("arrangement", JSONArray(arrangement.map { JSONObject().put("loop", it.loopId).put("repeats", it.repeats) }))
        .put("arrangeOn", arrangeOn).put("repeatWhole", repeatWhole)
        .put("chords", chords?.let { c ->
            JSONArray(c.spans.map {
                // A cleared span is stored with root -1; its null quality is dropped in the same
                // way, leaving no quality key.
                JSONObject().put("start", it.startFrac.toDouble()).put("end", it.endFrac.toDouble())
                    .put("root", it.chord?.root ?: -1).put("quality", it.chord?.quality?.name)
            })
        })

    companion object {
        private fun regionJson(r: LoopRegion) = JSONObject().put("start", r.startFrac.toDouble()).put("end", r.endFrac.toDouble())
        private fun JSONObject.float(name: String) = getDouble(name).toFloat()
        private fun JSONObject.region(name: String) = optJSONObject(name)?.let { LoopRegion(it.float("start"), it.float("end")) }
        // A missing array reads as an empty list, so entries without these keys still load.
        private fun <T> JSONArray?.list(item: (JSONObject) -> T) =
            if (this == null) emptyList() else (0 until length()).map { item(getJSONObject(it)) }

        fun fromJson(o: JSONObject) = LibraryTrack(
            id = o.getString("id"),
            title = o.getString("title"),
            displayName = o.getString("displayName"),
            durationMs = o.optLong("durationMs"),
            addedAt = o.optLong("addedAt"),
            lastOpenedAt = o.optLong("lastOpenedAt"),
            region = o.region("region"),
            zoom = o.region("zoom"),
            grid = o.optJSONObject("grid")?.let {
                // The source is stored by enum name; a name valueOf does not know makes the whole
                // track fail to load.
                BeatGridState(it.float("bpm"), it.float("firstBeatSec"), it.getInt("beatsPerBar"),
                    it.getInt("countInBars"), it.getBoolean("snap"), GridSource.valueOf(it.getString("source")))
            },
            loops = o.optJSONArray("loops").list { SavedLoop(it.getString("id"), it.getString("name"), it.float("start"), it.float("end")) },
            arrangement = o.optJSONArray("arrangement").list { ArrangementStep(it.getString("loop"), it.getInt("repeats")) },
            arrangeOn = o.optBoolean("arrangeOn"),
            repeatWhole = o.optBoolean("repeatWhole"),
            chords = o.optJSONArray("chords")?.let { a ->
                ChordTrack(a.list {
                    // A root of -1 marks a cleared span, and any other value needs a quality name.
                    val root = it.getInt("root")
                    ChordSpan(it.float("start"), it.float("end"),
                        if (root < 0) null else Chord(root, Chord.Quality.valueOf(it.getString("quality"))))
                })
            },
        )
    }
}
