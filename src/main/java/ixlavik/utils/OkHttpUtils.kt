/*
 * Lets OkHttp run its asynchronous calls on a coroutine dispatcher, and adds a builder helper that
 * sets one header on every request. The executor passes each command to the dispatcher's executor
 * view. It refuses to shut down and never reports itself as terminated.
 */
package ixlavik.utils

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asExecutor
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

fun CoroutineDispatcher.asOkHttpDispatcher() = Dispatcher(
  @Suppress("EXPERIMENTAL_API_USAGE_ERROR") object : AbstractExecutorService(), Executor {
    val delegate = asExecutor()

    override fun shutdown() {
      error("CoroutineDispatcher can't be shut down")
    }

    override fun shutdownNow() =
      error("CoroutineDispatcher can't be shut down")

    override fun isShutdown() = false
    override fun isTerminated() = false

    // Termination never happens, so this waits out the whole timeout and then returns false.
    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
      Thread.sleep(unit.toMillis(timeout))
      return false
    }

    override fun execute(command: Runnable) = delegate.execute(command)
  }
)

/**
 * header() replaces any earlier value with that name on each request made by the built client.
 */
fun OkHttpClient.Builder.setHeader(name: String, value: String): OkHttpClient.Builder =
  addInterceptor { it.proceed(it.request().newBuilder().header(name, value).build()) }
