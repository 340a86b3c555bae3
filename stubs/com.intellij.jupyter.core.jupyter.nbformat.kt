// Stand-in for the host IDE: .ipynb files in and out, through the registered notebook converters.
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.ide.plugins.PluginLoader
import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import java.nio.file.Path
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

private val mapper = ObjectMapper()

class JupyterCell(var cellType: JupyterCellType, var source: String, val metadata: MutableMap<String, Any?> = mutableMapOf()) {
  var outputList: List<Any?> = emptyList()

  fun setOutputs(outputs: List<Any?>?) {
    outputList = outputs.orEmpty()
  }
}

interface JupyterNotebookConverter {
  fun convertAfterLoading(notebook: JupyterNotebook)
  fun convertBeforeSave(notebookCopy: JupyterNotebook)
}

class JupyterNotebook(private val json: ObjectNode, val cells: MutableList<JupyterCell>) {
  fun computeCells(): List<JupyterCell> = cells
  fun getCell(index: Int) = cells[index]
  fun getCellOrNull(index: Int) = cells.getOrNull(index)

  /** Writes a copy that the converters turned back into plain nbformat. */
  fun save(path: Path) {
    val copy = JupyterNotebook(json.deepCopy(), cells.mapTo(mutableListOf()) {
      JupyterCell(it.cellType, it.source, it.metadata.toMutableMap()).apply { outputList = it.outputList }
    })
    PluginLoader.extensions<JupyterNotebookConverter>().forEach { it.convertBeforeSave(copy) }
    copy.json.set<ObjectNode>("cells", mapper.valueToTree(copy.cells.map { cell ->
      val type = when (cell.cellType) { JupyterCellType.MARKDOWN -> "markdown"; JupyterCellType.RAW -> "raw"; else -> "code" }
      mapOf("cell_type" to type, "source" to cell.source, "metadata" to cell.metadata) +
      (if (type == "code") mapOf("execution_count" to null, "outputs" to cell.outputList) else emptyMap())
    }))
    mapper.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), copy.json)
  }

  companion object {
    /** Reads the file, then every registered converter; code cells of data-input tables become data-input cells. */
    @Suppress("UNCHECKED_CAST")
    fun load(path: Path): JupyterNotebook {
      val json = mapper.readTree(path.toFile()) as ObjectNode
      val notebook = JupyterNotebook(json, json["cells"].mapTo(mutableListOf()) { cell ->
        val type = when (cell["cell_type"].asText()) { "markdown" -> JupyterCellType.MARKDOWN; "raw" -> JupyterCellType.RAW; else -> JupyterCellType.CODE }
        val source = cell["source"].let { if (it.isArray) it.joinToString("") { line -> line.asText() } else it.asText() }
        JupyterCell(type, source, mapper.convertValue(cell["metadata"] ?: mapper.createObjectNode(), Map::class.java) as MutableMap<String, Any?>)
          .also { it.outputList = mapper.convertValue(cell["outputs"] ?: mapper.createArrayNode(), List::class.java) }
      })
      PluginLoader.extensions<JupyterNotebookConverter>().forEach { it.convertAfterLoading(notebook) }
      notebook.cells.filter { it.cellType == JupyterCellType.CODE && it.getDataInputTableMetadata() != null }
        .forEach { it.cellType = JupyterCellType.DATA_INPUT }
      return notebook
    }
  }
}
