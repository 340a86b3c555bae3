// Stand-in for the host IDE: kernel errors.
package com.intellij.jupyter.core.jupyter.connections.exceptions

class JupyterKernelTerminatedException(message: String) : Exception(message)
