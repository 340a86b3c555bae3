package com.intellij.pycharm.ds.jupyter.customCells

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.database.Dbms
import com.intellij.database.util.ObjectPath
import com.intellij.ide.plugins.PluginLoader
import com.intellij.jupyter.core.core.impl.actions.NewCellType
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverterTask
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.dropTableDataFile
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputValuesContributorExtensionPoint
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputValuesContributorExtensionPoint.TableInfo
import com.intellij.jupyter.core.jupyter.data.input.run.JupyterDataInputErrorMessageFactory
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.injection.MultiHostInjector
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.pycharm.ds.data.DataSpellWorkspaceContextService
import com.intellij.pycharm.ds.data.VirtualFilePointer
import com.intellij.pycharm.ds.data.WorkspaceFile
import com.intellij.pycharm.ds.data.WorkspaceTable
import com.intellij.pycharm.ds.jupyter.customCells.sql.metadata.SqlCellMetadata
import com.intellij.pycharm.ds.jupyter.customCells.sql.metadata.getSqlMetadata
import com.intellij.sql.dialects.generic.GenericDialect
import com.jetbrains.python.PythonLanguage
import java.nio.file.Files
import org.jetbrains.plugins.notebooks.psi.jupyter.JupyterSqlLanguageProvider
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NotebookJobsTest {
  /**
   * JUnit 5 makes a new instance for each test method by default, so each test gets its own
   * project and temporary directory.
   */
  private val host = TestHost()

  @Test
  fun `sql cells load from and save to %%sql code cells with their metadata`() {
    // The markdown cell's source is also "%%sql". It checks that only code cells become SQL cells.
    val file = host.open(sqlCell("SELECT 1", "db", "df"), dataInputCell("%%sql table", "public.t"), mapOf("cell_type" to "markdown", "source" to "%%sql"))
    assertEquals(listOf(JupyterCellType.SQL, JupyterCellType.DATA_INPUT, JupyterCellType.MARKDOWN), file.notebook.cells.map { it.cellType })
    // The SQL cell's model source loses its "%%sql" line. The data input cell keeps "%%sql table"
    // because its metadata makes it a data input cell.
    assertEquals(listOf("SELECT 1", "%%sql table", "%%sql"), file.notebook.cells.map { it.source })
    file.notebook.save(file.path)
    val saved = ObjectMapper().readTree(file.path.toFile())["cells"]
    // Saving turns both cells back into code cells and puts the "%%sql" line back in front of the
    // SQL source.
    assertEquals(listOf("code" to "%%sql\nSELECT 1", "code" to "%%sql table"), saved.take(2).map { it["cell_type"].asText() to it["source"].asText() })
    // Reopening from disk checks that the metadata made the round trip.
    assertEquals(SqlCellMetadata("db", "df"), BackedNotebookVirtualFile.open(file.path).notebook.getCell(0).getSqlMetadata())
  }

  @Test
  fun `sql cells get the dialect of their data source, only with the exact marker and while enabled`() {
    // The cells use a known source, no source (data frames), an unknown source, and "db" again,
    // whose marker is altered below.
    val file = host.open(sqlCell("SELECT 1", "db", "a"), sqlCell("SELECT 2", null, "b"), sqlCell("SELECT 3", "nowhere", "c"), sqlCell("SELECT 4", "db", "d"))
    // A trailing space after the marker of the fourth cell means its marker no longer matches
    // exactly.
    file.document.text = file.document.text.replace("#%% sql\nSELECT 4", "#%% sql \nSELECT 4")
    fun injected() = JupyterPsiCell.cellsOf(PsiFile(host.project, file, file.document)).map { cell ->
      MultiHostRegistrar().also { registrar -> PluginLoader.extensions<MultiHostInjector>().forEach { it.getLanguagesToInject(registrar, cell) } }.injected
    }
    val postgres = Dbms.POSTGRES.dialect!!
    // singleOrNull gives null for a cell with nothing injected. The data frame cell gets
    // PostgreSQL like "db", the unknown source falls back to the generic dialect, and the altered
    // marker gets nothing.
    assertEquals(listOf(postgres, postgres, GenericDialect.INSTANCE, null), injected().map { it.singleOrNull()?.first })
    val provider = PluginLoader.extensions<JupyterSqlLanguageProvider>().single()
    assertEquals(GenericDialect.INSTANCE, provider.getSqlLanguageOrNull())
    // The registry value is shared, so finally restores it even when an assertion fails.
    Registry.setValue("dataspell.sql.cell.enabled", false)
    try {
      assertTrue(injected().all { it.isEmpty() })
      assertEquals(null, provider.getSqlLanguageOrNull())
    }
    finally {
      Registry.setValue("dataspell.sql.cell.enabled", true)
    }
  }

  @Test
  fun `dropped csv, tsv and excel files get a pandas cell`() {
    // Each drop adds one pandas cell, in drop order.
    val file = host.open()
    val dataDir = Files.createDirectories(host.dir.resolve("data"))
    val dropped = mapOf("sales data-2.csv" to "a;b\n1;2", "2024.tsv" to "a\tb", "class.xlsx" to "")
      .map { (name, text) -> dropTableDataFile(host.project, file, VirtualFile(Files.writeString(dataDir.resolve(name), text))) }
    assertEquals(listOf(true, true, true), dropped)
    // The variable name comes from the file name with the space and dash replaced
    // ("sales_data_2"), or "df" where the name starts with a digit. The separator follows the
    // contents (";" here) or the tsv extension. Paths are relative to the notebook folder.
    assertEquals(listOf("import pandas as pd\nsales_data_2 = pd.read_csv('data/sales data-2.csv', sep = ';')\nsales_data_2",
                        "import pandas as pd\ndf = pd.read_csv('data/2024.tsv', sep = '\\t')\ndf",
                        "import pandas as pd\ndf = pd.read_excel('data/class.xlsx', index_col=0)\ndf.columns = df.iloc[0]\ndf = df[1:]\ndf"),
                 file.notebook.cells.map { it.source })
  }

  @Test
  fun `data input errors are raised from python cells only`() {
    val factory = PluginLoader.extensions<JupyterDataInputErrorMessageFactory>().single()
    // Single quotes in the message are escaped with backslashes. Plain PythonLanguage gets no
    // message, only the Jupyter Python dialect does.
    assertEquals("raise Exception('bad \\'value\\'')", factory.makeErrorMessage("bad 'value'", JupyterPyDialect))
    assertEquals(null, factory.makeErrorMessage("bad", PythonLanguage))
  }

  @Test
  fun `data input table cell turns into an sql cell selecting all its columns`() {
    // The "Full Name" column needs quoting in generated SQL, while id does not.
    runSql("CREATE TABLE IF NOT EXISTS people(id int, \"Full Name\" text)")
    // The existing SQL cell already uses "df", so the converted cell must get another name.
    val file = host.open(dataInputCell("", "public.people"), dataInputCell("", "public.people"), sqlCell("SELECT 1", null, "df"))
    // Without its data_input_table metadata, cell 1 has no table, so converting it must fail.
    file.notebook.getCell(1).metadata.clear()
    val editor = file.editor(host.project)
    // True if any converter takes the task. The intervals are read again on each call, so
    // convert(1) sees the notebook after convert(0).
    fun convert(ordinal: Int) = PluginLoader.extensions<NotebookCellConverter>().any {
      it.convertCell(NotebookCellConverterTask(editor, NotebookCellLines.get(editor).intervals[ordinal], NewCellType(JupyterCellType.SQL)))
    }
    assertEquals(listOf(true, false), listOf(convert(0), convert(1)))
    val cell = file.notebook.getCell(0)
    // The columns and the public schema come from the database catalog. Only the identifier that
    // is not plain is quoted.
    assertEquals(JupyterCellType.SQL to "SELECT id, \"Full Name\"\nFROM public.people", cell.cellType to cell.source)
    // "db" is found from the cell's "db-id" id. "df1" is the first numbered name, because "df" is
    // taken.
    assertEquals(SqlCellMetadata("db", "df1"), cell.getSqlMetadata())
    assertEquals(JupyterCellType.DATA_INPUT, file.notebook.getCell(1).cellType)
  }

  @Test
  fun `workspace values leave out deleted files and unknown tables`() {
    runSql("CREATE TABLE IF NOT EXISTS people(id int, \"Full Name\" text)")
    val workspace = DataSpellWorkspaceContextService.getInstance(host.project)
    val kept = Files.createFile(host.dir.resolve("kept.csv"))
    // deleted.csv is never created on disk.
    workspace.files += listOf(kept, host.dir.resolve("deleted.csv")).map { WorkspaceFile(VirtualFilePointer(it)) }
    // "other-id" matches no data source, and public.deleted matches no table. Only the first entry
    // should be kept.
    workspace.tables += listOf("db-id" to "public.people", "other-id" to "public.people", "db-id" to "public.deleted")
      .map { (id, path) -> WorkspaceTable(id, ObjectPath.deserialize(path)!!) }
    val contributor = PluginLoader.extensions<JupyterDataInputValuesContributorExtensionPoint>().single()
    assertEquals(listOf(kept), contributor.getFiles(host.project).map { it.path })
    assertEquals(listOf(TableInfo("db-id", "db", "public.people", "people", "public")), contributor.getTables(host.project))
  }
}
