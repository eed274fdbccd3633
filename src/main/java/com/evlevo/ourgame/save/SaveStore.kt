/*
 * Contract for storing save text by name; read yields null when nothing is stored under that name.
 */
package com.evlevo.ourgame.save

interface SaveStore {
    fun read(name: String): String?
    fun write(name: String, text: String)
    fun delete(name: String)
}
