// Stand-in for the Kotlin Android Extensions accessors of layout_reset_password.xml (the compiler plugin is
// served only for Kotlin 1.4 and older): each view of the layout by its id, over findViewById.
package kotlinx.android.synthetic.main.layout_reset_password

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import com.evrelor.extrafm.R

val Dialog.buttonResetPasswordCancel: Button get() = findViewById(R.id.buttonResetPasswordCancel)
val Dialog.buttonResetPasswordConfirm: Button get() = findViewById(R.id.buttonResetPasswordConfirm)
val Dialog.editTextPasswordResetEmailValue: EditText get() = findViewById(R.id.editTextPasswordResetEmailValue)
val Dialog.editTextPasswordResetNewValue: EditText get() = findViewById(R.id.editTextPasswordResetNewValue)
val Dialog.editTextPasswordResetNewValueConfirm: EditText get() = findViewById(R.id.editTextPasswordResetNewValueConfirm)
val Dialog.progressBarResetPassword: ProgressBar get() = findViewById(R.id.progressBarResetPassword)
