/*
 * Fetches the messages.TraceConsentBundle resource bundle, looks up the key (a missing key throws
 * MissingResourceException) and fills the text's {n} placeholders with the parameters via
 * MessageFormat.
 */
package com.intellij.platform.trace.consent

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The module's texts, from `messages/TraceConsentBundle.properties`.
 */
object TraceConsentBundle {
  fun message(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle("messages.TraceConsentBundle").getString(key), *params)
}
