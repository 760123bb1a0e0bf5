// Stand-in for androidx.work (WorkManager), not the real library: only the members this app calls,
// plus runQueued()/pendingWorkNames() for the host that plays the OS scheduler.
package androidx.work

import android.content.Context
import java.util.UUID
import java.util.concurrent.TimeUnit

enum class NetworkType { NOT_REQUIRED, CONNECTED }

enum class ExistingWorkPolicy { REPLACE, KEEP }

enum class ExistingPeriodicWorkPolicy { KEEP, UPDATE }

class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var networkType = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(networkType: NetworkType): Builder = apply { this.networkType = networkType }
        fun build(): Constraints = Constraints(networkType)
    }
}

abstract class WorkRequest internal constructor(
    val workerClass: Class<out ListenableWorker>,
    val constraints: Constraints,
) {
    val id: UUID = UUID.randomUUID()
}

class OneTimeWorkRequest private constructor(workerClass: Class<out ListenableWorker>, constraints: Constraints) :
    WorkRequest(workerClass, constraints) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var constraints = Constraints.Builder().build()
        fun setConstraints(constraints: Constraints): Builder = apply { this.constraints = constraints }
        fun build(): OneTimeWorkRequest = OneTimeWorkRequest(workerClass, constraints)
    }
}

class PeriodicWorkRequest private constructor(
    workerClass: Class<out ListenableWorker>,
    constraints: Constraints,
    val repeatIntervalMillis: Long,
) : WorkRequest(workerClass, constraints) {
    class Builder(private val workerClass: Class<out ListenableWorker>, repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) {
        /**
         * No minimum is applied to the interval here, whereas the real library raises periodic
         * intervals below 15 minutes to 15 minutes.
         */
        private val intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval)
        private var constraints = Constraints.Builder().build()
        fun setConstraints(constraints: Constraints): Builder = apply { this.constraints = constraints }
        fun build(): PeriodicWorkRequest = PeriodicWorkRequest(workerClass, constraints, intervalMillis)
    }
}

inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit): PeriodicWorkRequest.Builder =
    PeriodicWorkRequest.Builder(W::class.java, repeatInterval, repeatIntervalTimeUnit)

class WorkerParameters(val id: UUID)

abstract class ListenableWorker(appContext: Context, private val workerParams: WorkerParameters) {
    val applicationContext: Context = appContext.applicationContext ?: appContext
    val id: UUID get() = workerParams.id

    abstract class Result internal constructor() {
        class Success internal constructor() : Result()
        class Retry internal constructor() : Result()
        class Failure internal constructor() : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun retry(): Result = Retry()
            @JvmStatic fun failure(): Result = Failure()
        }
    }

    internal abstract fun runWork(): Result
}

abstract class Worker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
    abstract fun doWork(): Result

    internal override fun runWork(): Result = doWork()
}

class WorkManager private constructor(private val context: Context) {
    /** One run of queued work by [runQueued]: the unique name, the worker class and its result. */
    class Run(val name: String, val workerClass: Class<out ListenableWorker>, val result: ListenableWorker.Result)

    private val work = LinkedHashMap<String, WorkRequest>()

    @Synchronized
    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        if (existingWorkPolicy == ExistingWorkPolicy.KEEP && work.containsKey(uniqueWorkName)) return
        work.remove(uniqueWorkName)
        work[uniqueWorkName] = request
    }

    @Synchronized
    fun enqueueUniquePeriodicWork(uniqueWorkName: String, existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        if (existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP && work.containsKey(uniqueWorkName)) return
        work[uniqueWorkName] = request
    }

    @Synchronized
    fun cancelUniqueWork(uniqueWorkName: String) {
        work.remove(uniqueWorkName)
    }

    /** Host side (the OS scheduler): names of the work waiting to run. */
    @Synchronized
    fun pendingWorkNames(): List<String> = work.keys.toList()

    /**
     * Host side (the OS scheduler): runs every queued work once, on the calling thread. One-time
     * work that succeeded or failed is removed, retried work stays queued; periodic work stays.
     */
    fun runQueued(): List<Run> {
        // Constraints and repeat intervals are never consulted here, and work runs only when
        // runQueued is called. The real library schedules work itself once its constraints hold.
        val queued = synchronized(this) { work.entries.map { it.key to it.value } }
        return queued.map { (name, request) ->
            val result = runCatching {
                val worker = request.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters(request.id))
                worker.runWork()
            }.getOrElse { ListenableWorker.Result.failure() }
            synchronized(this) {
                if (request is OneTimeWorkRequest && result !is ListenableWorker.Result.Retry && work[name] === request) work.remove(name)
            }
            Run(name, request.workerClass, result)
        }
    }

    companion object {
        @Volatile private var instance: WorkManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            // One queue per application; a new application (a new test run) starts with an empty one.
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
