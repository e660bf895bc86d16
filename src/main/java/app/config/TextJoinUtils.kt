/*
 * Joins words with one fixed separator character, appended after every word and then trimmed from
 * the end; null or empty lists return an empty string.
 */
package app.config

class TextJoinUtils {

    companion object WordListJoiner {

        @JvmStatic
        fun join(words: List<String>?): String {
            if (words.isNullOrEmpty()) return ""
            val SPLIT_CHAR: Char = 65456.toChar()
            val sb = StringBuilder()
            for (word in words) {
                sb.append(word).append(SPLIT_CHAR)
            }
            sb.deleteCharAt(sb.length - 1)

            return sb.toString()
        }
    }
}
