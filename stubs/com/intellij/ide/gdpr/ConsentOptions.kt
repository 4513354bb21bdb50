// Stand-in of the host IDE platform.
package com.intellij.ide.gdpr

import com.intellij.util.getApplication

class ConsentOptions {
  enum class Permission { YES, NO, UNDEFINED }

  /**
   * Kept only in memory, per Application; the platform's ConsentOptions stores consents on disk.
   */
  var traceDataCollectionComPermission = Permission.UNDEFINED
    private set
  var traceDataCollectionNonComPermission = Permission.UNDEFINED
    private set

  fun setTraceDataCollectionComPermission(enabled: Boolean) {
    traceDataCollectionComPermission = if (enabled) Permission.YES else Permission.NO
  }

  fun setTraceDataCollectionNonComPermission(enabled: Boolean) {
    traceDataCollectionNonComPermission = if (enabled) Permission.YES else Permission.NO
  }

  companion object {
    fun getInstance(): ConsentOptions = getApplication().getService(ConsentOptions::class.java)
  }
}

enum class DataCollectionAgreement {
  YES, NO, NOT_SET;

  companion object {
    fun getInstance(): DataCollectionAgreement = getApplication().agreement
  }
}
