package com.evlevo.ourgame.save

import com.badlogic.gdx.files.FileHandle

/** Persists saves as plain files in a directory. */
class FileSaveStore(private val dir: FileHandle) : SaveStore {

    /**
     * A missing file reads as null, so callers can tell an absent save from a stored one.
     */
    override fun read(name: String): String? {
        val file = dir.child(name)
        return if (file.exists()) file.readString("UTF-8") else null
    }

    override fun write(name: String, text: String) {
        val file = dir.child(name)
        // Text goes to a temp file first, which is then moved over the save.
        val tmp = dir.child("$name.tmp")
        // With append false, any temp file left by an earlier failed write is overwritten, not
        // added to.
        tmp.writeString(text, false, "UTF-8")
        tmp.moveTo(file)
    }

    override fun delete(name: String) {
        dir.child(name).delete()
    }
}
