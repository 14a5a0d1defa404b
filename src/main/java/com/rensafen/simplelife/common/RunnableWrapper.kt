/*
 * Any Throwable from command is logged with its full stack trace under name, then rethrown
 * unchanged, so the running thread still fails as before.
 */
package com.rensafen.simplelife.common

import com.tencent.bugly.crashreport.BuglyLog

/**
 * Runs command under the given name; a Throwable is logged to Bugly with that name, then rethrown.
 */
class RunnableWrapper(private val name: String, private val command: Runnable) : Runnable {
    override fun run() {
        try {
            command.run()
        } catch (t: Throwable) {
            BuglyLog.e(name, t.stackTraceToString())
            throw t
        }
    }
}
