package be.misano

import be.misano.standin.StandInServer
import com.facebook.internal.FacebookInitProvider
import com.squareup.picasso.PicassoProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Test helper: the stand-in server for one test, and the host's part that Robolectric skips
 * (Android installs the libraries' content providers from the merged manifest).
 */
class StandIn : ExternalResource() {
    val server = StandInServer()

    override fun before() {
        server.start()
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "be.misano.FacebookInitProvider")
        Robolectric.setupContentProvider(PicassoProvider::class.java, "be.misano.com.squareup.picasso")
    }

    override fun after() = server.stop()
}
