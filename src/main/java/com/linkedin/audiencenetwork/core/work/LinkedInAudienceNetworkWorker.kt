/*
 * Routes all scheduled background work through a single WorkManager worker class that reads a
 * target class name from its input data and hands the run to LiWorkerFactory. The companion's
 * scheduling helpers stamp that name, the Java name of the reified CustomizedWorker type T, into
 * the request's input data and tags, then enqueue it as unique work under the same name. Every
 * helper first gets a WorkManager from Provider and returns early when none is available. Because
 * the same name serves as the unique work name, the tag and the dispatch key, cancelling by T
 * reaches exactly what scheduling by T enqueued.
 */
package com.linkedin.audiencenetwork.core.work

import android.annotation.SuppressLint
import android.content.Context

import androidx.annotation.VisibleForTesting
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

import o0.a_2 as Provider

import kotlin.reflect.KClass

/**
 * Worker that delegates its work to the [CustomizedWorker] named in its input data.
 */
internal class LinkedInAudienceNetworkWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    /**
     * Read once when the worker is built; a request without the key yields an empty name instead
     * of null, and LiWorkerFactory decides what that name produces.
     */
    private val workerClassName: String =
        workerParams.inputData.getString(ARGUMENT_CLASS_NAME).orEmpty()

    /**
     * Runs on the IO dispatcher and returns whatever the created worker returns, so retry and
     * success are decided by the delegate; if the factory gives back null, the run fails.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        LiWorkerFactory.createWorker(appContext, workerClassName, workerParams)
            ?.doWork() ?: Result.failure()
    }

    companion object {
        /**
         * The same key is written by getInputDataFor and read in workerClassName, so the two must
         * stay in step.
         */
        private const val ARGUMENT_CLASS_NAME = "ARGUMENT_CLASS_NAME"

        /**
         * Retrieves the unique work name for the given worker class type.
         *
         * @param worker The worker class type.
         * @return The unique work name.
         */
        @VisibleForTesting
        fun getUniqueWorkName(worker: KClass<out CustomizedWorker<*>>): String =
            worker.java.name

        /**
         * Adds the name of the actual worker to the input data, so that the dispatcher worker
         * can create it when the work runs.
         *
         * @param uniqueWorkerName Name of the unique worker to schedule
         * @param dataBuilder Actual data builder that will be used by the worker to perform work
         */
        @VisibleForTesting
        fun getInputDataFor(uniqueWorkerName: String, dataBuilder: Data.Builder?): Data =
            (dataBuilder ?: Data.Builder())
                .putString(ARGUMENT_CLASS_NAME, uniqueWorkerName)
                .build()

        /**
         * Schedules a one-time work for the worker [T]. The request must be built for
         * [LinkedInAudienceNetworkWorker].
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified T : CustomizedWorker<*>> Provider<WorkManager>.scheduleWork(
            workRequest: OneTimeWorkRequest.Builder,
            workPolicy: ExistingWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            builder: Data.Builder? = null,
        ): Flow<WorkInfo>? {
            // The fully qualified Java class name of T is used, so a worker class a.b.SyncWorker
            // becomes the unique work name "a.b.SyncWorker"; two different worker types never
            // share a queue slot.
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug("LinkedIn...Worker", {
                "scheduleOneTimeWork($uniqueWorkName) called > " +
                        "workRequest: $workRequest, " +
                        "workPolicy: $workPolicy"
            })
            // With no WorkManager nothing is enqueued and the caller receives null instead of a
            // flow.
            val workManager = get()
            if (workManager == null) {
                logger.warn("LinkedIn...Worker", {
                    "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available"
                })
                return null
            }

            // The class-name entry is put into the caller's builder last, so it replaces any value
            // the caller stored under the same key; the tag lets the work be looked up by the same
            // name.
            val request = workRequest
                .setInputData(getInputDataFor(uniqueWorkName, builder))
                .addTag(uniqueWorkName)
                .build()

            // The worker class is fixed when the request builder is created, so this can only be
            // checked on the built request. A request built for any other class would never be
            // dispatched through the input-data name, so it is reported and not enqueued.
            if (request.workSpec.workerClassName !=
                LinkedInAudienceNetworkWorker::class.java.name
            ) {
                exceptionHandler.reportNonFatalAndThrowInDebug("LinkedIn...Worker", {
                    "Cannot schedule work for '$uniqueWorkName' > '$workRequest' " +
                            "must be of type '${LinkedInAudienceNetworkWorker::class.simpleName}'"
                })
                return null
            }

            logger.debug("LinkedIn...Worker", { "scheduleOneTimeWork($uniqueWorkName) > enqueued the work request..." })

            // Unique work under this name follows workPolicy, for example keeping or replacing an
            // already queued request for T.
            workManager.enqueueUniqueWork(uniqueWorkName, workPolicy, request)
            // The flow tracks this request's own id, so it reports this request even if another
            // one exists under the same unique name.
            return workManager.getWorkInfoByIdFlow(request.id)
        }

        /**
         * Schedules a periodic work for the worker [T]. The request must be built for
         * [LinkedInAudienceNetworkWorker].
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified T : CustomizedWorker<*>> Provider<WorkManager>.scheduleWork(
            workRequest: PeriodicWorkRequest.Builder,
            workPolicy: ExistingPeriodicWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            builder: Data.Builder? = null,
        ): Flow<WorkInfo>? {
            // Mirrors the one-time path step for step; only the request and policy types and the
            // enqueue call differ.
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug("LinkedIn...Worker", {
                "schedulePeriodicWork($uniqueWorkName) called > " +
                        "workRequest: $workRequest, " +
                        "workPolicy: $workPolicy"
            })
            val workManager = get()
            if (workManager == null) {
                logger.warn("LinkedIn...Worker", {
                    "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available"
                })
                return null
            }

            val request = workRequest
                .setInputData(getInputDataFor(uniqueWorkName, builder))
                .addTag(uniqueWorkName)
                .build()

            if (request.workSpec.workerClassName !=
                LinkedInAudienceNetworkWorker::class.java.name
            ) {
                exceptionHandler.reportNonFatalAndThrowInDebug("LinkedIn...Worker", {
                    "Cannot schedule work for '$uniqueWorkName' > '$workRequest' " +
                            "must be of type '${LinkedInAudienceNetworkWorker::class.simpleName}'"
                })
                return null
            }

            logger.debug("LinkedIn...Worker", { "schedulePeriodicWork($uniqueWorkName) > enqueued the work request..." })

            // Periodic requests go to their own unique-periodic enqueue call and follow
            // ExistingPeriodicWorkPolicy.
            workManager.enqueueUniquePeriodicWork(uniqueWorkName, workPolicy, request)
            return workManager.getWorkInfoByIdFlow(request.id)
        }

        /**
         * Cancels the unique work scheduled for the worker [T].
         */
        inline fun <reified T : CustomizedWorker<*>> Provider<WorkManager>.cancelWork(
            logger: Logger,
        ) {
            // Derived the same way as when scheduling, so this cancels whichever one-time or
            // periodic work was enqueued for T.
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug("LinkedIn...Worker", { "cancelWork($uniqueWorkName) called" })
            val workManager = get()
            if (workManager == null) {
                logger.warn("LinkedIn...Worker", {
                    "Cannot cancel work for '$uniqueWorkName' > 'WorkManager' is not available"
                })
                return
            }

            // Any exception from cancellation is logged and swallowed, so callers never see a
            // failure from this method.
            try {
                workManager.cancelUniqueWork(uniqueWorkName)
            } catch (e: Exception) {
                logger.error("LinkedIn...Worker", throwable = e)
            }
        }
    }
}
