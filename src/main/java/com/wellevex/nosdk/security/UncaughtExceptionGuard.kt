/*
 * Replaces the process-wide uncaught exception handler with one that logs each crash and then
 * passes it to the previous default handler. There is one exception. If the thread is
 * FinalizerWatchdogDaemon and a TimeoutException appears anywhere in the cause chain, the crash
 * goes to Sentry and is swallowed instead.
 */
package com.wellevex.nosdk.security

import com.wellevex.common.utils.LogUtils
import java.util.concurrent.TimeoutException

class UncaughtExceptionGuard {
	companion object {
		@JvmStatic
		fun installHandler() {
			// 保存系统默认的异常处理器，方便兜底处理未预期异常
			val defaultHandler = Thread.getDefaultUncaughtExceptionHandler().apply {
				LogUtils.e("The defaultUncaughtException => $this")
			}
			// The lambda keeps the handler captured above; if there was none, other exceptions are
			// only logged.
			Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
				handleUncaughtException(defaultHandler, thread, throwable)
			}
		}

		private fun handleUncaughtException(
			defaultHandler: Thread.UncaughtExceptionHandler?,
			thread: Thread,
			throwable: Throwable
		) {
			LogUtils.e("handleUncaughtException Thread = $thread")
			throwable.printStackTrace()

			// A true result means the throwable was already reported, so the default handler must
			// not see it.
			if (handleFinalizerTimeout(thread, throwable)) {
				return
			}

			defaultHandler?.uncaughtException(thread, throwable)
		}

		private fun handleFinalizerTimeout(thread: Thread, throwable: Throwable): Boolean {
			// FinalizerWatchdogDaemon 超时只上报 Sentry，不交给默认处理器
			if (thread.name == "FinalizerWatchdogDaemon" && hasTimeoutCause(throwable)) {
				SentryReporter.reportException(throwable)
				LogUtils.e("handleFinalizerWatchdogDaemonTimeoutException")
				return true
			}
			return false
		}

		/**
		 * Walks the cause chain; for example, a RuntimeException caused by a TimeoutException
		 * returns true on the second step.
		 */
		private fun hasTimeoutCause(throwable: Throwable): Boolean {
			var current: Throwable? = throwable
			while (current != null) {
				if (current is TimeoutException) {
					return true
				}
				current = current.cause
			}
			return false
		}
	}
}
