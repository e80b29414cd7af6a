package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.EditText

import java.util.Locale

/*
 * The click listeners of Helper's dialogs. Each dismisses its dialog and hands its callback the
 * code of what was chosen: "button1", "button2" or "button3" for the dialog's first, second or
 * third button, "cancel" when the dialog was cancelled.
 */

/**
 * Dismisses the dialog and passes code to the callback.
 */
open class DialogCodeListener(private val dialog: Dialog, private val code: String, private val callback: (result: String) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        callback(code)
    }
}

/**
 * Dismisses the dialog and passes an InputDialogResult with code as buttonSource and the text of
 * input, if any, as inputValue.
 */
open class DialogInputListener(private val dialog: Dialog, private val input: EditText?, private val code: String, private val callback: (result: InputDialogResult) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        callback(result(code))
    }

    fun result(buttonSource: String): InputDialogResult {
        val result = InputDialogResult()
        result.buttonSource = buttonSource
        result.inputValue = input?.text?.toString() ?: ""
        return result
    }
}

/**
 * Only closes the dialog.
 */
open class DialogCloseListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}

class ShowMessageOneButtonListener(dialog: Dialog) : DialogCloseListener(dialog)
class ShowElevationDialogListener(dialog: Dialog) : DialogCloseListener(dialog)

/**
 * Keeps the pages of the elevation profile inside the dialog's WebView.
 */
class ShowElevationDialogWebViewClient : WebViewClient()

class ShowCompletedChallengeAgainDialogListener(dialog: Dialog, callback: (result: String) -> Unit) : DialogCodeListener(dialog, "button3", callback)

/**
 * "withName" when the box to show the user's name in the ranking is ticked, else "withoutName".
 */
class ShowCompletedChallengeDialogListener(private val dialog: Dialog, private val showName: CheckBox?, private val callback: (result: String) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        callback(if (showName?.isChecked == true) "withName" else "withoutName")
    }
}

class ShowConfirmChallengeDialogRetryListener(dialog: Dialog, callback: (result: String) -> Unit) : DialogCodeListener(dialog, "button2", callback)
class ShowConfirmChallengeDialogConfirmListener(dialog: Dialog, callback: (result: String) -> Unit) : DialogCodeListener(dialog, "button3", callback)
class ShowChallengePictureDialogCloseListener(dialog: Dialog, callback: (result: String) -> Unit) : DialogCodeListener(dialog, "button1", callback)
class ShowChallengePictureDialogConfirmListener(dialog: Dialog, callback: (result: String) -> Unit) : DialogCodeListener(dialog, "button2", callback)
class ShowMessageOneButtonWithCallbackListener(dialog: Dialog, callback: (result: String) -> Unit) : DialogCodeListener(dialog, "button1", callback)
class ShowMessageTwoButtonsListener1(dialog: Dialog, callback: (result: String) -> Unit) : DialogCodeListener(dialog, "button1", callback)
class ShowMessageTwoButtonsListener2(dialog: Dialog, callback: (result: String) -> Unit) : DialogCodeListener(dialog, "button2", callback)

class ShowMessageTwoButtonsCancelListener(private val callback: (result: String) -> Unit) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        callback("cancel")
    }
}

/*
 * The track handle dialog shows one button. Its code is the action TrackHandleDialogListener
 * takes: "button1" (no subscription) changes nothing, "button3" resets a visited handle and
 * "button2" marks an unvisited handle visited.
 */
class ShowTrackHandleDialogSubscribeListener(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button1", callback)
class ShowTrackHandleDialogMarkNotVisitedListener(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button3", callback)
class ShowTrackHandleDialogMarkVisitedListener(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button2", callback)

class AskForReviewListener1(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button1", callback)

/**
 * The user does not want to review: remember it, so askForReview does not ask again.
 */
class AskForReviewListener2(private val context: Context, dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button2", callback) {
    override fun onClick(v: View?) {
        Helper.setNoReview(context)
        super.onClick(v)
    }
}

class AskForReviewListener3(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button3", callback)
class ShowInputRouteActionListener1(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button1", callback)
class ShowInputRouteActionListener2(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button2", callback)
class ShowInputToStartListener1(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button1", callback)
class ShowInputToStartListener2(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button2", callback)
class ShowInputDeleteOfflineMapRouteListener(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button2", callback)
class ShowStartRouteDialogListener1(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button1", callback)
class ShowStartRouteDialogListener2(dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, null, "button2", callback)

class ShowEditRouteDialogListener1(dialog: Dialog, input: EditText?, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button1", callback)

/**
 * Hides the keyboard before the dialog closes.
 */
class ShowEditRouteDialogListener2(private val input: EditText?, private val context: Context, dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button2", callback) {
    override fun onClick(v: View?) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(input?.windowToken, 0)
        super.onClick(v)
    }
}

class ShowEditRouteDialogCancelListener(dialog: Dialog, input: EditText?, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button1", callback)

/**
 * Saves the typed name as the route's new name, in the route and in the database.
 */
class ShowEditRouteDialogSaveListener(input: EditText?, dialog: Dialog, private val context: Context, private val route: LocalSavedRoute, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button2", callback) {
    override fun onClick(v: View?) {
        route.name = result("button2").inputValue
        val dbHelper = DbHelper(context, "SavedRoutes")
        dbHelper.openOrCreateDb()
        dbHelper.updateSavedRoute(route.id, route.name)
        dbHelper.close()
        super.onClick(v)
    }
}

class ShowInputTwoButtonsListener1(dialog: Dialog, input: EditText?, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button1", callback)
class ShowInputTwoButtonsListener2(dialog: Dialog, input: EditText?, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button2", callback)
class ShowLoginWindowListener1(dialog: Dialog, input: EditText?, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button1", callback)

/**
 * Checks the typed password against the user's stored one, hashed as LoginAttempt hashes it:
 * "button2" when it matches, "wrongPassword" when not.
 */
class ShowLoginWindowListener2(private val dialog: Dialog, input: EditText?, private val udata: MobileUser, private val callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button2", callback) {
    override fun onClick(v: View?) {
        val result = result("button2")
        val hashed = Helper.getSHA512("wk2020+" + Helper.getSHA512(result.inputValue).lowercase(Locale.ROOT)).lowercase(Locale.ROOT)
        if (hashed != udata.password) {
            result.buttonSource = "wrongPassword"
        }
        dialog.dismiss()
        callback(result)
    }
}

class ShowGetChallengeDialogListener1(dialog: Dialog, input: EditText?, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button1", callback)
class ShowGetChallengeDialogListener2(input: EditText?, dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button2", callback)
class ShowSaveRouteDialogListener1(dialog: Dialog, input: EditText?, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button1", callback)
class ShowSaveRouteDialogListener2(input: EditText?, dialog: Dialog, callback: (result: InputDialogResult) -> Unit) : DialogInputListener(dialog, input, "button2", callback)
