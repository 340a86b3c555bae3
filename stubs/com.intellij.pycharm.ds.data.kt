// Stand-in for the host IDE: the workspace's files and tables.
package com.intellij.pycharm.ds.data

import com.intellij.database.util.ObjectPath
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path

class DataSpellWorkspaceContextService {
  val files = mutableListOf<WorkspaceFile>()
  val tables = mutableListOf<WorkspaceTable>()

  companion object {
    fun getInstance(project: Project): DataSpellWorkspaceContextService = project.service()
  }
}

/** Resolves to a file while one is at the path. */
class VirtualFilePointer(private val path: Path) {
  /**
   * A new file each call drops user data.
   */
  val file: VirtualFile? get() = path.takeIf { Files.exists(it) }?.let(::VirtualFile)
}

class WorkspaceFile(val filePointer: VirtualFilePointer)

class WorkspaceTable(val dataSourceUniqueId: String, val objectPath: ObjectPath)
