// The host's part, as a short example: loads the plug-in, opens a notebook, drops data files on it,
// prints the SQL dialect injected into each SQL cell, runs every cell and saves the notebook.
package example

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.ide.plugins.PluginLoader
import com.intellij.internal.statistic.eventLog.loggedEvents
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.dropTableDataFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.lang.injection.MultiHostInjector
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * Arguments are the notebook path, then any mix of NAME=JDBC_URL data sources and data file paths.
 */
fun main(args: Array<String>) {
  require(args.isNotEmpty()) { "usage: NOTEBOOK [NAME=JDBC_URL ...] [DATA_FILE ...]" }
  val project = Project()
  // An argument is taken as a data source only if it contains "="; any other argument is a data
  // file path.
  val (dataSources, dataFiles) = args.drop(1).partition { "=" in it }
  for (dataSource in dataSources) {
    // With limit 2, an "=" inside the URL stays in the URL: "db=jdbc:x?user=a" gives the name "db"
    // and the URL "jdbc:x?user=a". The name also serves as the unique id.
    val (name, url) = dataSource.split("=", limit = 2)
    DbPsiFacade.getInstance(project).dataSources += DbDataSource(LocalDataSource(name, name, url))
  }
  // Reading the lazy instances loads the plug-in and sets its registry defaults, which the
  // injection and execution below rely on.
  PluginLoader.instances.forEach { println("loaded ${it.javaClass.name}") }
  val file = BackedNotebookVirtualFile.open(Path.of(args[0]))
  // Dropping happens before the PSI file is built, so the cells added here are among the cells
  // read below.
  dataFiles.forEach { println("dropped $it: ${dropTableDataFile(project, file, VirtualFile(Path.of(it)))}") }

  val psiFile = PsiFile(project, file, file.document)
  JupyterPsiCell.cellsOf(psiFile).forEachIndexed { index, cell ->
    val registrar = MultiHostRegistrar()
    PluginLoader.extensions<MultiHostInjector>().forEach { it.getLanguagesToInject(registrar, cell) }
    registrar.injected.forEach { (language, range) -> println("cell $index: $language injected at $range") }
  }

  // Cells run one after another, in notebook order.
  runBlocking { file.notebook.cells.indices.forEach { JupyterCellExecutor.runCell(project, file, it) } }
  // Statuses are keyed by cell index.
  JupyterInlayProgressStatusManager.getInstance(project).statuses.forEach { (index, status) -> println("cell $index: $status") }
  loggedEvents.forEach { (event, fields) -> println("statistics: $event $fields") }
  // Prints the code the kernel received, in the order it was sent.
  JupyterRuntimeService.getInstance(project).getOrCreateSession(file)!!.received.forEach { println("kernel received:\n$it") }

  // The copy goes to a "target" folder under the working directory and keeps the notebook's file
  // name.
  val saved = Files.createDirectories(Path.of("target")).resolve(file.name)
  file.notebook.save(saved)
  println("saved $saved:\n${Files.readString(saved)}")
}
