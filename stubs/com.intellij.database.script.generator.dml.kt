// Stand-in for the host IDE: generated DML, here the SELECT of all a table's columns.
package com.intellij.database.script.generator.dml

import com.intellij.database.Dbms
import com.intellij.database.psi.DbElement

class DmlTask(val table: DbElement, val quote: (String) -> String)

class SelectGenerationResult(val statement: String)

class DmlTaskBuilder(private val table: DbElement) {
  fun version(version: String) = this
  fun build(builder: (String) -> String): Any = DmlTask(table, builder)
}

fun allColumns(table: DbElement) = DmlTaskBuilder(table)

class DmlGenerator(private val dbms: Dbms) {
  fun generate(task: DmlTask): Any = with(task) {
    val from = listOfNotNull(table.schema, table.name).joinToString(".", transform = quote)
    SelectGenerationResult("SELECT ${table.columns.joinToString(", ", transform = quote)}\nFROM $from")
  }
}

fun dmlGenerator(dbms: Dbms) = DmlGenerator(dbms)
