/*
 * Copies each outgoing request, adding a fixed Referer and keeping its method and body, then hands
 * the copy to the rest of the chain.
 */
package be.misano

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Interceptor that adds the Referer header to every request.
 */
object RefererInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original: Request = chain.request()
        // header() replaces any Referer the request already has rather than adding a second one.
        val request =
            original.newBuilder()
                .header("Referer", "https://www.vlaanderen-fietsland.be")
                .method(original.method(), original.body())
                .build()
        return chain.proceed(request)
    }
}
