package com.rensafen.simplelife.common

import android.os.Handler
import android.os.Looper
import com.tencent.bugly.crashreport.BuglyLog
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Shared executors. Every pooled thread comes from threadFactory, so it runs at MAX_PRIORITY and
 * sends uncaught exceptions to BuglyLog instead of rethrowing them.
 */
object AppExecutors {

    private val threadFactory = ThreadFactory { runnable ->
        val thread = Thread(runnable)
        //这里其实声明了每个线程的权重
        thread.priority = Thread.MAX_PRIORITY
        //线程执行任务时抛出的未捕获异常，在这里记录到Bugly
        thread.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { t, e -> BuglyLog.e("Thread<${t.name}> has uncaughtException", e.stackTraceToString()) }
        thread
    }
    //ThreadFactory是一个只有newThread(Runnable r)一个方法的接口，所以能使用lambda表达式

    val diskIO: Executor = DiskIOThreadExecutor(threadFactory)   //单线程，保证读写按顺序处理
    val cpuIO: Executor = CpuIOThreadExecutor(threadFactory)  //CPU密集型任务的线程池
    val mainThread: Executor = MainThreadExecutor()  //通过主线程Looper的Handler在主线程执行




 
    internal class CpuIOThreadExecutor(threadFactory: ThreadFactory) : Executor {
        // The pool stays at 2 threads until all 128 queue slots are full, and only then grows to
        // the max. With 4 cores, 130 tasks can be pending before threads 3 and 4 start. At 132,
        // the next submit silently drops the oldest queued task.
        private val cpuIO = ThreadPoolExecutor(2,  //核心线程数corePoolSize
            Math.max(2, Runtime.getRuntime().availableProcessors()),  //最大线程数maximumPoolSize
            30L,  //存活时间,keepAliveTime

            TimeUnit.SECONDS,
            ArrayBlockingQueue(128),
            threadFactory,
            object : ThreadPoolExecutor.DiscardOldestPolicy() {
                //队列满时丢弃队列头部最早的任务
            })  //ArrayBlockingQueue 的容量在此确定，中途不能调整

        override fun execute(command: Runnable) {
            // stackTrace[0] is this method, so [1] is whoever called execute. Its class name goes
            // to RunnableWrapper along with the command.
            val className = Throwable().stackTrace[1].className
            cpuIO.execute(RunnableWrapper(className, command))
        }
    }

    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            // post always enqueues, even from the main thread. Commands run later, in submit
            // order.
            mainThreadHandler.post(command)
        }
    }

    private class DiskIOThreadExecutor(threadFactory: ThreadFactory) : Executor {
        private val diskIO: ExecutorService = Executors.newSingleThreadExecutor(threadFactory) //注意，这个所需传的一个ThreadFactory
        //Creates an Executor that uses a single worker thread operating off an unbounded queue. (Note however that if this single thread
        //terminates due to a failure during execution prior to shutdown, a new one will take its place if needed to execute subsequent tasks.)
        //Tasks are guaranteed to execute sequentially, and no more than one task will be active at any given time. Unlike the otherwise equivalent
        //newFixedThreadPool(1) the returned executor is guaranteed not to be reconfigurable to use additional threads.

        override fun execute(command: Runnable) {
            // Index 1 is the caller of execute in both Throwables, so the label reads
            // "Class#method" for the same frame.
            val className = Throwable().stackTrace[1]?.className ?: "Undefined"
            val methodName = Throwable().stackTrace[1]?.methodName ?: "Undefined"
            diskIO.execute(RunnableWrapper("$className#$methodName", command))
        }
    }
}
