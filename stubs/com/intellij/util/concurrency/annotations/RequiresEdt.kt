// Stand-in of the host IDE platform.
package com.intellij.util.concurrency.annotations

/**
 * No thread check here; the platform asserts that marked methods run on the EDT.
 */
annotation class RequiresEdt
