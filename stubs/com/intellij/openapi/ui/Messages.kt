// Stand-in of the host IDE platform.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project

/** Prints the dialog and reads the answer line from standard input. */
class MessageDialogBuilder(private val title: String, private val message: String) {
  private var yesText = "Yes"

  fun yesText(text: String) = apply { yesText = text }

  fun ask(project: Project?): Boolean {
    println("$title\n$message\n[$yesText / No]")
    val answer = readlnOrNull()?.trim()
    return answer.equals("y", true) || answer.equals(yesText, true)
  }

  companion object {
    fun yesNo(title: String, message: String) = MessageDialogBuilder(title, message)
  }
}

object Messages {
  /**
   * Prints instead of showing the platform's modal information dialog.
   */
  fun showInfoMessage(project: Project?, message: String, title: String) = println("$title\n$message")
}
