// Stand-in for the host IDE: the project's data sources; tables are looked up in the database's catalog.
package com.intellij.database.psi

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.util.DbSqlUtil
import com.intellij.database.util.ObjectPath
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class DbPsiFacade {
  val dataSources = mutableListOf<DbDataSource>()

  fun findDataSource(uniqueId: String): DbDataSource? = dataSources.find { it.localDataSource.uniqueId == uniqueId }

  companion object {
    fun getInstance(project: Project): DbPsiFacade = project.service()
  }
}

class DbDataSource(val localDataSource: LocalDataSource, val version: String = "") {
  val name get() = localDataSource.name
  val dbms get() = localDataSource.dbms
  val language get() = DbSqlUtil.getLanguage(dbms)

  /** The table at the path, with its columns in order; null when the catalog has no such table. */
  fun findElement(path: ObjectPath): DbElement? = localDataSource.connect().use { connection ->
    val sql = "SELECT table_schema, column_name FROM information_schema.columns " +
              "WHERE table_name = ? AND table_schema = coalesce(?, table_schema) ORDER BY table_schema, ordinal_position"
    connection.prepareStatement(sql).use { statement ->
      statement.setString(1, path.names.last())
      statement.setString(2, path.names.dropLast(1).lastOrNull())
      val columns = mutableListOf<Pair<String, String>>()
      statement.executeQuery().use { while (it.next()) columns += it.getString(1) to it.getString(2) }
      val schema = columns.firstOrNull()?.first ?: return null
      DbElement(path.names.last(), schema, columns.filter { it.first == schema }.map { it.second })
    }
  }
}

class DbElement(val name: String, val schema: String?, val columns: List<String>)
