package online.telderia.floravivo

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Interceptor
import okhttp3.Response

// Records that a request was attempted and the HTTP status it got.
class FloraViewModelJevDecisionInterceptor(
    private val attempted: AtomicBoolean,
    private val httpStatus: AtomicInteger,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Set before proceeding, so it stays true even if proceed throws and no status is
        // recorded.
        attempted.set(true)
        val response = chain.proceed(chain.request())
        // Any code is stored, error statuses included; the response goes back unread.
        httpStatus.set(response.code)
        return response
    }
}
