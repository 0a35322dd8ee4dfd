/*
 * Holds the contact-developer form in a LiveData model and validates it before building the email
 * text. getContactDeveloperModel creates the model lazily, and updateContactDeveloperModel copies
 * five fields into it. Validation stays dormant until startValidation sets isCheckData. After
 * that, getErrorMessage flags a blank field, and getEmailMessage returns null while any of the
 * five fields is blank.
 */
package com.obmeren.obd.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.obmeren.obd.App
import com.obmeren.obd.R
import com.obmeren.obd.model.sharelogdeveloper.ContactDeveloperModel

class ContactDeveloperViewModel(application: Application) : AndroidViewModel(application) {
    val contactDeveloperModelLiveData: MutableLiveData<ContactDeveloperModel> = MutableLiveData<ContactDeveloperModel>()

    private val messageFieldException: String =
        application.resources.getString(R.string.message_field_exception)
    private var isCheckData = false

    fun updateContactDeveloperModel(model: ContactDeveloperModel) {
        // Mutates the existing model in place: if getContactDeveloperModel has not run yet,
        // nothing is stored, and observers are not notified because the value is never reassigned.
        contactDeveloperModelLiveData.value?.problem = model.problem
        contactDeveloperModelLiveData.value?.brand = model.brand
        contactDeveloperModelLiveData.value?.model = model.model
        contactDeveloperModelLiveData.value?.year = model.year
        contactDeveloperModelLiveData.value?.engine = model.engine
    }

    fun getContactDeveloperModel(): ContactDeveloperModel {
        // Creates the model on first access; setting value this way must happen on the main
        // thread.
        if (contactDeveloperModelLiveData.value == null) {
            contactDeveloperModelLiveData.value = ContactDeveloperModel()
        }
        return contactDeveloperModelLiveData.value!!
    }

    fun getErrorMessage(userResponse: String): String? {
        // Whitespace-only input counts as empty; for example, three spaces reduce to an empty
        // string.
        val regex: Regex = "\\s".toRegex()
        val stringWithoutSpaces = userResponse.replace(regex, "")
        if (isCheckData && stringWithoutSpaces.isEmpty()) {
            return messageFieldException
        }
        return null
    }

    fun getEmailMessage(): String? {
        return if (isValidData()) {
            // Here the model is known to be non-null, so the empty-string fallback covers only a
            // null result from shareLogsEmailMessage.
            contactDeveloperModelLiveData.value
                ?.shareLogsEmailMessage(App.getInstance().applicationContext) ?: ""
        } else {
            null
        }
    }

    fun startValidation() {
        isCheckData = true
    }

    /**
     * Returns false when there is no model and true before startValidation. Otherwise it returns
     * false as soon as any of problem, brand, model, year or engine is blank.
     */
    private fun isValidData(): Boolean {
        contactDeveloperModelLiveData.value?.run {
            val fieldList = mutableListOf<String>()
            fieldList.add(this.problem)
            fieldList.add(this.brand)
            fieldList.add(this.model)
            fieldList.add(this.year)
            fieldList.add(this.engine)
            for (string in fieldList) {
                val regex: Regex = "\\s".toRegex()
                val stringWithoutSpaces = string.replace(regex, "")
                if (isCheckData && stringWithoutSpaces.isEmpty()) {
                    return false
                }
            }
            return true
        }
        return false
    }
}
