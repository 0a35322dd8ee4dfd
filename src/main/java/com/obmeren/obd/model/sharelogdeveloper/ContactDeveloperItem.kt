/*
 * Holds one contact form field: a fixed title, editable text and an optional error message.
 */
package com.obmeren.obd.model.sharelogdeveloper

data class ContactDeveloperItem(
    val title: String,
    var text: String,
    var errorText: String? = null
)
