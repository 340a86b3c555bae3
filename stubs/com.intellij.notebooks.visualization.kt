// Stand-in for the host IDE: a notebook document's cells, read off its marker lines (a line that starts with "#%%").
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

class NotebookCellLines private constructor(private val document: Document) {
  /** Each type with the word after the marker that stands for it; a code cell's word is its language. */
  enum class CellType(val markerWord: String?) { CODE(null), MARKDOWN("md"), RAW("raw") }

  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange, val marker: String)

  val intervals: List<Interval>
    get() {
      val lines = document.text.split('\n')
      val starts = lines.indices.filter { lines[it].startsWith(MARKER) }
      return starts.mapIndexed { ordinal, start ->
        val type = CellType.entries.find { it.markerWord != null && lines[start] == "$MARKER ${it.markerWord}" } ?: CellType.CODE
        Interval(ordinal, type, start until (starts.getOrNull(ordinal + 1) ?: lines.size), lines[start])
      }
    }

  /** The intervals from the one that holds the line on. */
  fun intervalsIterator(line: Int): Iterator<Interval> = intervals.dropWhile { line > it.lines.last }.iterator()

  companion object {
    const val MARKER = "#%%"
    fun hasSupport(document: Document) = document.text.startsWith(MARKER)
    fun get(document: Document) = NotebookCellLines(document)
    fun get(editor: Editor) = get(editor.document)
  }
}

/** Points at a cell of a document by its index. */
class NotebookIntervalPointer(private val document: Document, private val ordinal: Int) {
  fun get(): NotebookCellLines.Interval? = NotebookCellLines.get(document).intervals.getOrNull(ordinal)
}

/** A cell's source: its lines after the marker line. */
fun Document.getContentText(interval: NotebookCellLines.Interval): CharSequence =
  text.split('\n').subList(interval.lines.first + 1, interval.lines.last + 1).joinToString("\n")
