package com.wellevex.nosdk.anrcanary.util

/**
 * Reads an ANR trace dump line by line. Each thread starts with a header such as
 * `"main" prio=5 tid=1 Blocked` and ends at a blank line; the lines between are its info.
 */
class AnrTracerStackDetector {

    class Node(val name: String, val priority: Int, val threadId: Int, val state: String) {
        var info: String = ""
    }

    val nodesList = mutableListOf<Node>()
    private var current: Node? = null

    fun parseLine(line: String) {
        val header = HEADER.find(line)
        if (header != null) {
            val (name, priority, tid, state) = header.destructured
            current = Node(name, priority.toInt(), tid.toInt(), state).also { nodesList.add(it) }
        } else if (line.isBlank()) {
            current = null
        } else {
            current?.let { it.info += line + "\n" }
        }
    }

    companion object {
        private val HEADER = Regex("^\"(.*)\"(?: daemon)? prio=(\\d+) tid=(\\d+) (\\S+)")
    }
}
