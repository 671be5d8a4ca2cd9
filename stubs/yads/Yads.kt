// Stand-in for the Yandex Mobile Ads SDK's obfuscated internals (package yads), which no registry here serves:
// only the classes and members that NativeBulkAdLoader calls. A load task, once started, reports on the main
// looper that no ad is available; a cancelled task reports nothing.
package yads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.nativeads.NativeBulkAdLoadListener
import com.yandex.mobile.ads.nativeads.g
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** SDK environment. */
class do6(val a: Context)

/** Native ad loader: [a] environment, [b] its own environment, [d] the bulk task queue. */
class o80(context: Context, val b: do6, val timeoutSeconds: Int) {
    val a = do6(context.applicationContext ?: context)
    val d = BulkQueue(a.a, b)

    fun a() {
        d.d.toList().forEach { it.cancel() }
        d.d.clear()
    }

    fun a(configuration: AdRequest, adsCount: Int, listener: vn6) {
        val task = jg4(d.a, d.b, sg4(configuration, hk4.BULK, tg4(b, mw.a(d.a, d.a)), adsCount), d, n70.NATIVE)
        d.d.add(task)
        task.b.A.d.add(listener)
        task.b()
    }
}

/** Queue of running bulk load tasks. */
class BulkQueue(val a: Context, val b: do6) {
    val d = mutableListOf<jg4>()
}

object mw {
    fun a(context: Context, fallback: Context): Context = context.applicationContext ?: fallback
}

/** Request policy. */
class tg4(val a: do6, val b: Context)

enum class hk4 { BULK }

enum class n70 { NATIVE }

/** Load request. */
class sg4(val a: AdRequest, val b: hk4, val c: tg4, val d: Int)

/** Raw ad data. */
class pg4

/** Ad request error. */
class m4(val a: Int, val b: String)

object km6 {
    fun a(error: m4) = AdRequestError(error.a, error.b)
}

sealed class l70
class k70(val a: Any) : l70()
class j70(val a: Any) : l70()

class ii4

/** Listener registry of a task: [e] the current listener, [c] registers into [d], notified through [f]. */
class TaskListeners {
    var e: ((l70) -> Unit)? = null
    val d = mutableListOf<(l70) -> Unit>()
    val f = Handler(Looper.getMainLooper())
    val c = Registrar()

    class Registrar {
        fun a(listeners: MutableList<(l70) -> Unit>, listener: (l70) -> Unit, handler: Handler) {
            listeners.add(listener)
        }
    }
}

/** Bulk load task. */
class jg4(val context: Context, val env: do6, val request: sg4, val queue: BulkQueue, val type: n70) {
    val b = State()
    private var cancelled = false

    class State {
        val A = TaskListeners()
    }

    fun b() {
        b.A.f.post {
            if (cancelled) return@post
            queue.d.remove(this)
            val result = j70(m4(AdRequestError.CODE_NO_FILL, "No ads for ${request.a.adUnitId}"))
            b.A.d.forEach { it(result) }
        }
    }

    fun cancel() {
        cancelled = true
    }
}

/** Resumes a suspended bulk load with its result. */
class eg4(private val continuation: CancellableContinuation<l70>) : (l70) -> Unit {
    override fun invoke(result: l70) {
        if (continuation.isActive) continuation.resume(result)
    }
}

/** Cancels a task when its coroutine is cancelled. */
class fg4(private val task: jg4, private val queue: BulkQueue) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        task.cancel()
        queue.d.remove(task)
    }
}

/** Passes a task's result to a NativeBulkAdLoadListener. */
class vn6(private val listener: NativeBulkAdLoadListener) : (l70) -> Unit {
    override fun invoke(result: l70) {
        when (result) {
            is k70 -> @Suppress("UNCHECKED_CAST") listener.onAdsLoaded((result.a as List<pg4>).map { g(it) })
            is j70 -> listener.onAdsFailedToLoad(km6.a(result.a as m4))
        }
    }
}
