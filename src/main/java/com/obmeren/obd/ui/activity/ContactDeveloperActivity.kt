/*
 * Collects a problem description and car details (brand, model, year, engine) from five input
 * fields and sends them as an email through ShareLogManager. One shared TextWatcher handles every
 * edit: onTextChanged sets the changed field's error from the view model, and afterTextChanged
 * rebuilds a full ContactDeveloperModel from all five fields and hands it to the view model. The
 * view model's LiveData is observed from onCreate, and each update redraws every title, text and
 * error through updateUi. On send, a static callback is set on SendEmailChooserBroadcastReceiver
 * so that this screen closes when the receiver calls it.
 */
package com.obmeren.obd.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import com.obmeren.obd.App
import com.obmeren.obd.R
import com.obmeren.obd.model.sharelogdeveloper.ContactDeveloperItem
import com.obmeren.obd.model.sharelogdeveloper.ContactDeveloperModel
import com.obmeren.obd.model.sharelogdeveloper.ReceiverCallBack
import com.obmeren.obd.model.sharelogdeveloper.SendEmailChooserBroadcastReceiver
import com.obmeren.obd.model.sharelogdeveloper.ShareLogManager
import com.obmeren.obd.util.AppEditionProvider
import com.obmeren.obd.viewmodel.ContactDeveloperViewModel

class ContactDeveloperActivity : AppCompatActivity() {

    /**
     * Created on first access through ViewModelProvider, so the instance is scoped to this
     * activity and outlives configuration changes; initViewModel in onCreate is its first use.
     */
    private val contactDeveloperViewModel: ContactDeveloperViewModel by lazy {
        ViewModelProvider(this)[ContactDeveloperViewModel::class.java]
    }

    /**
     * Each view is looked up on first use, so none of these may be touched before setContentView
     * in onCreate has inflated the layout.
     */
    private val btnSendEmail: AppCompatButton by lazy { findViewById(R.id.btn_send_email) }
    private val tvProblem: TextView by lazy { findViewById(R.id.tv_problem) }
    private val etProblem: EditText by lazy { findViewById(R.id.et_problem) }
    private val tvBrand: TextView by lazy { findViewById(R.id.tv_brand) }
    private val etBrand: EditText by lazy { findViewById(R.id.et_brand) }
    private val tvModel: TextView by lazy { findViewById(R.id.tv_model) }
    private val etModel: EditText by lazy { findViewById(R.id.et_model) }
    private val tvYear: TextView by lazy { findViewById(R.id.tv_year) }
    private val etYear: EditText by lazy { findViewById(R.id.et_year) }
    private val tvEngine: TextView by lazy { findViewById(R.id.tv_engine) }
    private val etEngine: EditText by lazy { findViewById(R.id.et_engine) }


    companion object {

        /**
         * Lets Java callers use ContactDeveloperActivity.getStartIntent directly; the subject goes
         * under the same key that sendEmailMessage reads, and the default empty subject adds no
         * suffix there.
         */
        @JvmStatic
        fun getStartIntent(context: Context?, subject: String = ""): Intent {
            val intent = Intent(context, ContactDeveloperActivity::class.java)
            intent.putExtra("EXTRA_EMAIL_SUBJECT", subject)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contact_to_developer)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title =
            resources.getString(R.string.txt_btn_main_contact_to_developer)

        // The observer is registered first, then the watchers, and then the fields are filled once
        // from the model the view model already holds, which brings back typed text after the
        // activity is recreated.
        initViewModel()
        initView(getRequestListener())
        updateUi(contactDeveloperViewModel.getContactDeveloperModel())

    }

    override fun onDestroy() {
        // A chooser that was cancelled never calls back, so the callback is dropped here.
        SendEmailChooserBroadcastReceiver.setReceiverCallBack(null)
        super.onDestroy()
    }

    /**
     * The up arrow acts like the back button, so it leaves this screen the same way.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun initView(textWatcher: TextWatcher) {

        // All five fields share this one watcher; onTextChanged tells them apart by the identity
        // of the text buffer it receives.
        etProblem.addTextChangedListener(textWatcher)
        etBrand.addTextChangedListener(textWatcher)
        etModel.addTextChangedListener(textWatcher)
        etYear.addTextChangedListener(textWatcher)
        etEngine.addTextChangedListener(textWatcher)
        btnSendEmail.setOnClickListener {
            // The callback is registered before sending, so it is in place before any chooser can
            // report back.
            initReceiverCallBack()
            sendEmailMessage()
        }
    }

    private fun initReceiverCallBack() {
        // The callback lives on the receiver class, not on this activity. It is set again on every
        // click just before sending and cleared after its first call or when this screen is
        // destroyed, so it closes this screen only once per send.
        SendEmailChooserBroadcastReceiver.setReceiverCallBack(object : ReceiverCallBack {
            override fun onReceive(intent: Intent) {
                onBackPressed()
                SendEmailChooserBroadcastReceiver.setReceiverCallBack(null)
            }
        })
    }

    private fun getRequestListener(): TextWatcher {
        return object : TextWatcher {
            /**
             * The CharSequence passed in is the field's own Editable, so reference equality (===)
             * finds the right field even when two fields hold equal text; if nothing matches, no
             * error is set.
             */
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                val message = contactDeveloperViewModel.getErrorMessage(s.toString())
                // find the field whose text has changed
                when {
                    s === etProblem.text -> etProblem.error = message
                    s === etBrand.text -> etBrand.error = message
                    s === etModel.text -> etModel.error = message
                    s === etYear.text -> etYear.error = message
                    s === etEngine.text -> etEngine.error = message
                }
            }

            /**
             * The model is rebuilt from all five fields rather than only the changed one, so the
             * view model always holds a complete snapshot.
             */
            override fun afterTextChanged(s: Editable) {
                val contactDeveloperModel =
                    ContactDeveloperModel(
                        problem = etProblem.text.toString(),
                        brand = etBrand.text.toString(),
                        model = etModel.text.toString(),
                        year = etYear.text.toString(),
                        engine = etEngine.text.toString()
                    )
                contactDeveloperViewModel.updateContactDeveloperModel(contactDeveloperModel)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        }
    }

    private fun sendEmailMessage() {

        // Validation runs before the message is requested; a null message is the invalid case
        // handled in the else branch.
        contactDeveloperViewModel.startValidation()
        val emailMessage = contactDeveloperViewModel.getEmailMessage()
        if (emailMessage != null) {
            // The app edition starts the subject; for example, with edition "Pro" and an extra
            // subject of "Bluetooth", the subject becomes "Pro][Bluetooth".
            var subject = AppEditionProvider.getAppEdition(App.getInstance())

            if (intent.extras != null) {
                // The key and its default of "" match getStartIntent; an empty value leaves the
                // subject as the edition alone.
                val extraEmailSubject = intent.extras!!.getString("EXTRA_EMAIL_SUBJECT", "")!!
                if (extraEmailSubject.isNotEmpty()) {
                    subject += "][$extraEmailSubject"
                }
            }

            val shareLogManager = ShareLogManager()
            val intentToSend =
                shareLogManager.shareLogsByEmail(this, subject!!, emailMessage)

            val isDialogShown =
                shareLogManager.sendEmailWithCallBack(this, intentToSend)

            // When no chooser dialog was shown, no callback will close the screen, so it is closed
            // here directly.
            if (!isDialogShown) {
                onBackPressed()
            }
        } else {

            Toast.makeText(
                this, getString(R.string.message_send_email_exception),
                Toast.LENGTH_SHORT
            ).show()
            // Redrawing after the toast shows each field's error for its current text.
            updateUi(contactDeveloperViewModel.getContactDeveloperModel())
        }
    }

    /**
     * Each field gets its title from the string resource id held in the model, its text, and an
     * error that the view model computes from that text.
     */
    private fun updateUi(contactDeveloperModel: ContactDeveloperModel) {
        setData(
            tvProblem,
            etProblem,
            ContactDeveloperItem(
                getString(contactDeveloperModel.problemRes),
                contactDeveloperModel.problem,
                contactDeveloperViewModel.getErrorMessage(contactDeveloperModel.problem)
            )
        )
        setData(
            tvBrand,
            etBrand,
            ContactDeveloperItem(
                getString(contactDeveloperModel.brandRes),
                contactDeveloperModel.brand,
                contactDeveloperViewModel.getErrorMessage(contactDeveloperModel.brand)
            )
        )
        setData(
            tvModel,
            etModel,
            ContactDeveloperItem(
                getString(contactDeveloperModel.modelRes),
                contactDeveloperModel.model,
                contactDeveloperViewModel.getErrorMessage(contactDeveloperModel.model)
            )
        )
        setData(
            tvYear,
            etYear,
            ContactDeveloperItem(
                getString(contactDeveloperModel.yearRes),
                contactDeveloperModel.year,
                contactDeveloperViewModel.getErrorMessage(contactDeveloperModel.year)
            )
        )
        setData(
            tvEngine,
            etEngine,
            ContactDeveloperItem(
                getString(contactDeveloperModel.engineRes),
                contactDeveloperModel.engine,
                contactDeveloperViewModel.getErrorMessage(contactDeveloperModel.engine)
            )
        )
    }

    private fun setData(
        textView: TextView,
        editText: EditText,
        contactDeveloperItem: ContactDeveloperItem
    ) {
        textView.text = contactDeveloperItem.title
        // The EDITABLE buffer type keeps the field editable, and this setText also runs the shared
        // TextWatcher for this field.
        editText.setText(contactDeveloperItem.text, TextView.BufferType.EDITABLE)
        // A null error clears the field's error indicator.
        editText.error = contactDeveloperItem.errorText
    }

    private fun initViewModel() {
        // The observer is bound to this activity's lifecycle, so updates arrive only while the
        // activity is started and the observer is removed when it is destroyed.
        contactDeveloperViewModel.contactDeveloperModelLiveData
            .observe(this) { model: ContactDeveloperModel ->
                updateUi(model)
            }
    }
}
