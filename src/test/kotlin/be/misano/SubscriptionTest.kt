/*
 * Robolectric tests of the subscription screen, driven from a signed-in home screen against the
 * StandIn server. Each test signs in, opens the screen through the home screen's subscribe button
 * or the route paywall, and then checks the pages, the buy button, restoring purchases and the
 * cancel screen. The outcome is read from the app's stored user through Helper and from the
 * server's own user record. A subscription is made by writing an end date on the server and then
 * switching tabs so the app fetches the user again; this is why subscribedUntil must run before
 * the screen is opened.
 */
package be.misano

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import be.misano.infrastructure.Helper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.client.android.Intents
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @get:Rule val standIn = StandIn()

    private val app get() = RuntimeEnvironment.getApplication()
    private val email = "an@example.be"

    /** The home screen's subscription button. */
    private fun subscription(home: BottomNavigationActivity): SubscriptionActivity {
        home.findViewById<View>(R.id.subscribe).performClick()
        // The screen is returned only after the billing client has had time to answer, because the
        // buy button and the title depend on that answer.
        return next(home, SubscriptionActivity::class.java).also { billingAnswered() }
    }

    /** Lets the Play Billing client answer (it answers unavailable here). */
    private fun billingAnswered() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** A subscription the test stores on the server, which the app gets when the profile tab refreshes the user. */
    private fun subscribedUntil(home: BottomNavigationActivity, end: Long) {
        standIn.server.setSubscriptionEnd(email, end)
        // the home screen's first sync (its loader) and the challenge card it reloads are done before the tab changes
        waitFor { Helper.getLastSyncMyRoutes(app) > 0 && ShadowDialog.getLatestDialog()?.isShowing == false }
        // Gives background work 500 ms of real time while the main looper is drained, so late
        // callbacks from the first load land before the tab is switched.
        repeat(5) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        val navigation = home.findViewById<BottomNavigationView>(R.id.navigation)
        navigation.selectedItemId = R.id.navigation_profile
        // Opening the profile tab is what fetches the user from the server; waiting for its
        // fragment tag means that fetch has been started.
        waitFor { home.supportFragmentManager.findFragmentByTag("DataFragment") }
        navigation.selectedItemId = R.id.navigation_home
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun title(screen: Activity) = screen.findViewById<Toolbar>(R.id.toolBar).title.toString()

    /** The index of the highlighted dot of the pages' indicator. */
    private fun dot(screen: SubscriptionActivity): Int {
        val dots = screen.findViewById<LinearLayout>(R.id.layoutDots)
        // single also checks that exactly one dot has the highlight colour: it fails when none or
        // several match.
        return (0 until dots.childCount).single { (dots.getChildAt(it) as TextView).currentTextColor == ContextCompat.getColor(app, R.color.Light) }
    }

    @Test
    fun theScreenShowsTheSubscriptionPagesAndTheEndDateOfASubscriber() {
        val home = signedIn(standIn.server)
        var screen = subscription(home)
        assertEquals(app.getString(R.string.titlebecomsub), title(screen))
        val pager = screen.findViewById<ViewPager>(R.id.view_pager)
        // Seven pages give seven dots, and the first page starts with Previous hidden.
        assertEquals(7, pager.adapter!!.count)
        assertEquals(7, screen.findViewById<LinearLayout>(R.id.layoutDots).childCount)
        assertEquals(0, dot(screen))
        val previous = screen.findViewById<Button>(R.id.btn_previous)
        val nextPage = screen.findViewById<Button>(R.id.btn_next)
        assertEquals(View.GONE, previous.visibility)
        // Six clicks move from page 0 to page 6, the last one, where Next is hidden; one click
        // back to page 5 shows both buttons.
        repeat(6) { nextPage.performClick() }
        assertEquals(6, pager.currentItem)
        assertEquals(6, dot(screen))
        assertEquals(View.GONE, nextPage.visibility)
        previous.performClick()
        assertEquals(5, pager.currentItem)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(previous.visibility, nextPage.visibility))

        // 40 days ahead in milliseconds: 40 × 24 × 3600 × 1000 = 3,456,000,000.
        val end = System.currentTimeMillis() + 40L * 24 * 3600 * 1000
        subscribedUntil(home, end)
        assertEquals(app.getString(R.string.myAbo), home.findViewById<Button>(R.id.subscribe).text.toString())
        screen = subscription(home)
        assertEquals(app.getString(R.string.titleMySub), title(screen))
        assertEquals(7, screen.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        // The end date is formatted dd/MM/yyyy in the default time zone, as the screen is expected
        // to show it.
        assertEquals("Your subscription runs until ${SimpleDateFormat("dd/MM/yyyy").format(Date(end))}.",
            screen.findViewById<TextView>(R.id.hasAboTxt).text.toString())
        assertEquals(app.getString(R.string.cancel_abo), screen.findViewById<Button>(R.id.koop_abonnement).text.toString())
    }

    @Test
    fun buyingFromThePaywallShowsTheStoresMessageAndGrantsNothing() {
        val home = signedIn(standIn.server)
        // a saved route's details: downloading its map is for subscribers
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_import
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<Button>(R.id.openQrCodeScanner).performClick()
        val scan = waitFor { shadowOf(home).nextStartedActivityForResult }
        shadowOf(home).nextStartedActivity // the scanner
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "https://tools.routeservice.example/webservices/qr/9002"))
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.inputDialog).setText("Bosrand")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonTwoButton2InputDialog).performClick()
        val details = next(home, RouteDetailsActivity::class.java)
        details.findViewById<View>(R.id.downloadOffline).performClick()
        // The download button of a saved route leads to the paywall, and its more-info button
        // leads to the subscription screen.
        val paywall = next(details, NoSubscriptionActivity::class.java)
        paywall.findViewById<View>(R.id.abo_more_info).performClick()
        val screen = next(paywall, SubscriptionActivity::class.java)
        billingAnswered()

        val buy = screen.findViewById<Button>(R.id.koop_abonnement)
        assertEquals(View.VISIBLE, buy.visibility)
        buy.performClick()
        val message = ShadowDialog.getLatestDialog()
        // Billing is unavailable here, so buying shows the no-connection message; confirming it
        // closes the screen.
        assertEquals(app.getString(R.string.noGooglePlayConnection), message.findViewById<TextView>(R.id.messageOneButtonDialog).text.toString())
        message.findViewById<Button>(R.id.buttonOneButtonDialog).performClick()
        assertTrue(screen.isFinishing)
        assertFalse(Helper.hasSubscription(app))
        assertEquals(0L, Helper.getUserData(app)!!.androidSubscriptionEnddate)
        // Nothing is granted on either side: not in the stored user and not for the server's only
        // user.
        assertEquals(0L, standIn.server.users.single().androidSubscriptionEnddate)
    }

    @Test
    fun openingTheScreenRestoresNoPurchaseWhenTheStoreIsUnavailable() {
        val home = signedIn(standIn.server)
        // takeIf gives null while the stamp is still 0, so synced is the first nonzero sync time.
        // It is compared at the end to show that opening the screen caused no new sync.
        val synced = waitFor { Helper.getLastSyncMyRoutes(app).takeIf { it > 0 } }
        val screen = subscription(home)
        assertFalse(screen.isFinishing)
        assertEquals(app.getString(R.string.titlebecomsub), title(screen))
        assertFalse(Helper.hasSubscription(app))
        // With no purchase to restore, the stored order id stays "none".
        assertEquals("none", Helper.getUserData(app)!!.androidOrderId)
        assertEquals(synced, Helper.getLastSyncMyRoutes(app))
    }

    @Test
    fun aSubscribersButtonOpensTheCancelScreenWhichLeadsToGooglePlay() {
        val home = signedIn(standIn.server)
        subscribedUntil(home, System.currentTimeMillis() + 100L * 24 * 3600 * 1000)
        val screen = subscription(home)
        screen.findViewById<Button>(R.id.koop_abonnement).performClick()
        val cancel = next(screen, SubscriptionUnsubscribeActivity::class.java)
        assertEquals(app.getString(R.string.unsubscribeTitle), title(cancel))
        cancel.findViewById<Button>(R.id.openPlaySubscriptions).performClick()
        // The Play link carries the app's sku and package name, and opening it leaves the stored
        // subscription in place.
        val play = shadowOf(cancel).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("https://play.google.com/store/account/subscriptions?sku=misano2018&package=be.misano", play.dataString)
        assertTrue(Helper.hasSubscription(app))
    }
}
