// Stand-in of the host IDE platform.
package com.intellij.util

import com.intellij.openapi.application.Application

fun getApplication(): Application = Application.current
