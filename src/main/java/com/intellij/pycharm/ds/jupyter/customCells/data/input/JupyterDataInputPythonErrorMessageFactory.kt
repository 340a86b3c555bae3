/*
 * Turns a data-input error text into Python code that raises it as an exception, but only for the
 * Jupyter Python dialect; for any other language it returns null.
 */
package com.intellij.pycharm.ds.jupyter.customCells.data.input

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.data.input.run.JupyterDataInputErrorMessageFactory
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.Language

private class JupyterDataInputPythonErrorMessageFactory : JupyterDataInputErrorMessageFactory {
  override fun makeErrorMessage(text: String, language: Language): String? {
    if (language != JupyterPyDialect) return null
    return JupyterCodeWrapper.raisePythonException(text)
  }
}
