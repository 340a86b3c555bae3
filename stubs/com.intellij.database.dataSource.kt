// Stand-in for the host IDE: the connection data of a data source.
package com.intellij.database.dataSource

import com.intellij.database.Dbms
import com.intellij.database.psi.DbDataSource
import java.sql.Connection
import java.sql.DriverManager

class LocalDataSource(val name: String, val uniqueId: String, val url: String) {
  val dbms: Dbms get() = Dbms.fromUrl(url)

  fun connect(): Connection = DriverManager.getConnection(url)
}

object DataSourceFun {
  fun getLocalDataSource(dataSource: DbDataSource): LocalDataSource? = dataSource.localDataSource
}
