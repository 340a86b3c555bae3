/*
 * Looks up a project data source by exact name, giving the first match or null when none has that
 * name.
 */
package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.openapi.project.Project

fun findDataBaseByName(project: Project, dbName : String) : DbDataSource? {
  val dbPsi = DbPsiFacade.getInstance(project)
  return dbPsi.dataSources.find { it.name == dbName }
}
