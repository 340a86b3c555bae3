// Stand-in for the host IDE: the notebook cell types, each with its marker line in the editor's text.
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

enum class JupyterCellType(val marker: String) {
  CODE("#%%"), MARKDOWN("#%% md"), RAW("#%% raw"), SQL("#%% sql"), DATA_INPUT("#%% data_input");

  companion object {
    fun fromMarker(marker: String) = entries.find { it.marker == marker } ?: CODE
  }
}
