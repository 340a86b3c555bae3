// Stand-in for the host IDE: the Python dialect of notebook cells.
package com.intellij.jupyter.py.psi

import com.intellij.lang.Language

object JupyterPyDialect : Language("JupyterPython")
