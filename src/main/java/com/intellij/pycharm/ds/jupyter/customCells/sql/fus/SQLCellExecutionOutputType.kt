package com.intellij.pycharm.ds.jupyter.customCells.sql.fus

/**
 * Names are logged through EventFields.Enum, so renaming a constant changes the logged values.
 */
enum class SQLCellExecutionOutputType {
  ERROR,
  TABLE, // Tabular result in notebook
  EMPTY, // No result -> (INSERT, DELETE COMMAND, ...)
  MANY_TABLES,
}
