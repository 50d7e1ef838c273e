package com.alnenia.swingers.dating.threefun.base

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * A random id made on first use and kept in a private file, so it stays the same for this install.
 */
object Installation {
    private const val INSTALLATION = "INSTALLATION"
    private var sID: String? = null

    @JvmStatic
    @Synchronized
    fun id(context: Context): String {
        return sID ?: File(context.filesDir, INSTALLATION).let { file ->
            if (!file.exists()) file.writeText(UUID.randomUUID().toString())
            file.readText().also { sID = it }
        }
    }
}
