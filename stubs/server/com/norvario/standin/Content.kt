package com.norvario.standin

import java.io.File

/**
 * The content folder the server serves:
 *   apps/<appID>/manifest.json            the app's main manifest (the manifest object itself)
 *   apps/<appID>/manifests/<key>.json     sub-manifests asked for by manifestKey
 *   apps/<appID>/allinone/<key>.json      all-in-one manifests asked for by key
 *   apps/<appID>/pins.json                {"<pinID>": "<pin>"} for the PIN check
 *   any other path                        a feed, answered to a GET of that path on any host
 * Submissions that later services store go under [dataDir], never into the content folder.
 */
class Content(@Volatile var dir: File) {

    /** A file of the content folder by its URL path; null when absent or outside the folder. */
    fun file(path: String): File? {
        val root = dir.canonicalFile
        val f = File(root, path.trimStart('/')).canonicalFile
        if (!f.path.startsWith(root.path + File.separator) || !f.isFile) return null
        return f
    }

    fun text(path: String): String? = file(path)?.readText(Charsets.UTF_8)

    /** Where services keep what clients send (stored submissions), one folder per run. */
    val dataDir: File by lazy {
        File(System.getProperty("standin.data", "target/standin/data")).also { it.mkdirs() }
    }

    /** Appends [record] as a JSON line to `<name>.jsonl` under [dataDir]; returns how many records it now holds. */
    fun keep(name: String, record: Map<String, Any?>): Int = synchronized(this) {
        val file = File(dataDir, "$name.jsonl").apply { parentFile.mkdirs() }
        file.appendText(Json.write(record) + "\n")
        file.readLines().size
    }
}
