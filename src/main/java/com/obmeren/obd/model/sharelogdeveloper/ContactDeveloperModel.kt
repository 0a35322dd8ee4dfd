/*
 * Holds the fields of a contact form and turns them into the body of a log-sharing email, one
 * title-and-value line per field.
 */
package com.obmeren.obd.model.sharelogdeveloper

import android.content.Context
import com.obmeren.obd.R

data class ContactDeveloperModel(
    var problem: String = "",
    var brand: String = "",
    var model: String = "",
    var year: String = "",
    var engine: String = ""
) {
    /**
     * Declared in the body, these resource ids take no part in the data class's equals, hashCode,
     * copy or toString.
     */
    val problemRes: Int = R.string.contact_field_problem
    val brandRes: Int = R.string.contact_field_brand
    val modelRes: Int = R.string.contact_field_model
    val yearRes: Int = R.string.contact_field_year
    val engineRes: Int = R.string.contact_field_engine

    /**
     * Fixed order problem, brand, model, year, engine; an empty field still gives its line, with
     * nothing after the colon.
     */
    fun shareLogsEmailMessage(context: Context): String =
        listOf(problemRes to problem, brandRes to brand, modelRes to model, yearRes to year, engineRes to engine)
            .joinToString("\n") { (title, value) -> "${context.getString(title)}: $value" }
}
