/*
 * Opens ShareActivity with the share result as JSON and a name-and-distance title, or shows an
 * error on null.
 */
package be.misano

import android.content.Intent

import be.misano.infrastructure.Helper
import be.misano.infrastructure.ShareResult

import com.google.gson.Gson

class ShareResultHandler(private val parent: ShareDialogHandler): Function1<ShareResult?, Unit> {
    override fun invoke(shareResult: ShareResult?) {
        if (shareResult == null) {
            val message = this.parent.activity.getString(R.string.shareRouteError)
            val okText = this.parent.activity.getString(R.string.OK)
            Helper.showMessageOneButton(message, okText, this.parent.activity, true)
        } else {
            val intent = Intent(this.parent.activity, ShareActivity::class.java)
            intent.putExtra("routeShare", Gson().toJson(shareResult))
            // Distance is formatted to one decimal in the device locale, then any comma becomes a
            // dot, e.g. 12.345 gives "12,3" in a comma locale and ends as "12.3".
            intent.putExtra("title","${parent.activity.route?.name} - ${String.format("%.1f", this.parent.activity.route?.distance).replace(",",".")} km")
            this.parent.activity.startActivity(intent)
        }
    }
}
