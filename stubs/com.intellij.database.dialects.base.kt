// Stand-in for the host IDE: PSI offsets.
package com.intellij.database.dialects.base

import com.intellij.psi.PsiElement

fun getStartOffset(element: PsiElement): Int = element.startOffset
