/*
 * Supplies Jupyter data-input values from the project's DataSpell workspace context: its files,
 * and its table descriptors resolved against database data sources. Each call reads the service
 * anew and nothing is cached.
 */
package com.intellij.pycharm.ds.jupyter.customCells.uiDataspell

import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.util.DasUtil
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputValuesContributorExtensionPoint
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pycharm.ds.data.DataSpellWorkspaceContextService

private class DataSpellJupyterDataInputValuesContributorExtension :
    JupyterDataInputValuesContributorExtensionPoint {
    override fun getFiles(project: Project): List<VirtualFile> {
        // Entries whose pointer yields no file are dropped.
        return DataSpellWorkspaceContextService.getInstance(project).files.mapNotNull { it.filePointer.file }
    }

    override fun getTables(project: Project): List<JupyterDataInputValuesContributorExtensionPoint.TableInfo> {
        return DataSpellWorkspaceContextService.getInstance(project).tables.mapNotNull { descriptor ->
            val dataSourceUniqueId = descriptor.dataSourceUniqueId
            val path = descriptor.objectPath
            // A descriptor is skipped when its id finds no data source or its path finds no
            // element, so fewer tables than descriptors may be returned.
            val dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceUniqueId) ?: return@mapNotNull null
            val table = dataSource.findElement(path) ?: return@mapNotNull null
            // The path is passed in serialized form; the schema comes from the found table.
            JupyterDataInputValuesContributorExtensionPoint.TableInfo(
                dataSourceUniqueId,
                dataSource.name,
                path.serialize(),
                table.name,
                DasUtil.getSchema(table),
            )
        }
    }
}
