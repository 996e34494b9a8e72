/*
 * Holds an ffmpeg argument list whose input and output entries are placeholders, with helpers that
 * swap in real paths.
 */
package mah.production.ve.core

object FFmpegCommand {
    private val inputPath = "###input_path###"

    private val outputPath = "###output_path###"

    val deleteVoice: ArrayList<String>
            = arrayListOf("ffmpeg", "-i", inputPath,
            "-c:v", "copy", "-an", outputPath)

    /**
     * Replaces the whole first element that contains the placeholder, in the list passed in, and
     * skips index 0. Once it runs on deleteVoice itself, later calls find no placeholder.
     */
    fun updateInputPath(command: ArrayList<String>, path: String) {

        val id = command.indexOfFirst { it.contains(inputPath) }
        if (id > 0) {
            command[id] = path
        }
    }

    fun updateOutputPath(command: ArrayList<String>, path: String) {

        val id = command.indexOfFirst { it.contains(outputPath) }
        if (id > 0) {
            command[id] = path
        }
    }
}
