package org.velneto.foodjis.openpgp

import java.io.File

/**
 * The apps that have been allowed, and so the apps that will be answered from
 * now on.
 *
 * A plain list, one package per line, in a file of our own.
 *
 * @param file the list on disk; empty until somebody is allowed in
 */
class Consent(private val file: File) {

    /** `true` when this package has already been allowed. */
    fun allows(packageName: String): Boolean = packageName in all()

    /**
     * Add this package to the allowed.
     *
     * Blank names and packages already on the list are left alone.
     */
    fun allow(packageName: String) {
        // A name already on the list is not appended again, so each package is written at most
        // once.
        if (packageName.isBlank() || allows(packageName)) return
        file.parentFile?.mkdirs()
        // Stored trimmed, the same way all() trims what it reads back, and ended with a newline so
        // the next append starts on its own line.
        file.appendText("${packageName.trim()}\n")
    }

    /**
     * Forget one package, so that it is the next to be asked.
     *
     * Rewrites the file whole with every other package kept.
     */
    fun forget(packageName: String) {
        val kept = all().filterNot { it == packageName }
        file.parentFile?.mkdirs()
        // Every kept name ends with a newline so later appends still land on a fresh line; with
        // nobody kept, the file is left empty rather than deleted.
        file.writeText(kept.joinToString(separator = "") { "$it\n" })
    }

    /**
     * Who has been allowed before, in the order they came.
     *
     * Read whole on every call; an unreadable file counts as an empty list.
     */
    fun all(): List<String> = try {
        if (!file.exists()) emptyList()
        else file.readLines().map { it.trim() }.filter { it.isNotEmpty() }
    } catch (failed: Throwable) {
        emptyList()
    }
}
