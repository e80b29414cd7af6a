package be.misano.infrastructure

import android.app.Dialog
import android.content.Context
import com.google.gson.Gson
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Looks up localities by name or postcode in the route network database. The callback gets the
 * places found as a JSON list of SearchPlace, or searchResult when nothing is found.
 */
internal class SearchPlaceTask(private val context: Context,
                               private val searchResult: String,
                               private val routeSearch: String,
                               private val loaderDialog: Dialog?,
                               private val callback: (String) -> Unit) : (AnkoAsyncContext<AsyncTasks.Companion>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<AsyncTasks.Companion>) {
        var result = searchResult

        try {
            val dbHelper = DbHelper(context, Helper.getCurrentDbVersion(context)!!)
            dbHelper.openOrCreateDb()
            val places = dbHelper.searchPlace(routeSearch)
            dbHelper.close()
            if (places != null) {
                result = Gson().toJson(places)
            }
        } catch (e: Exception) {
            // no network database yet: nothing found
        }

        val finalResult = result
        task.uiThread {
            loaderDialog?.dismiss()
            callback(finalResult)
        }
    }
}
