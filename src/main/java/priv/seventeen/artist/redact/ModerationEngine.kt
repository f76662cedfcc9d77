/*
 * Moderates text with a local dictionary first and an optional cloud review second, then keeps
 * cloud findings in a shared MySQL store. Callers go through the RedactService methods, which
 * settle locally when they can and otherwise hand the cloud call to a bounded worker pool. When
 * the cloud flags text, the text's hash and the terms learned from it are added to the in-memory
 * dictionary at once and then persisted. If persisting fails, the record goes into an in-memory
 * retry queue. A single-thread scheduler pulls other servers' terms and hashes in increments,
 * retries queued writes, and reconnects when the repository is missing. close() stops both
 * executors and then releases the repository.
 */
package priv.seventeen.artist.redact

import com.google.gson.Gson
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level
import java.util.logging.Logger
import priv.seventeen.artist.redact.api.ModerationHit
import priv.seventeen.artist.redact.api.ModerationResult
import priv.seventeen.artist.redact.api.ModerationSource
import priv.seventeen.artist.redact.api.ModerationVerdict
import priv.seventeen.artist.redact.api.RedactService
import priv.seventeen.artist.redact.cloud.BaiduTextClient
import priv.seventeen.artist.redact.config.RedactSettings
import priv.seventeen.artist.redact.database.CloudHitRecord
import priv.seventeen.artist.redact.database.MySqlRepository
import priv.seventeen.artist.redact.dictionary.DictionaryManager
import priv.seventeen.artist.redact.dictionary.DictionaryTerm

/** 具备本地词库、百度云审核、MySQL 共享、失败恢复与增量同步能力的审核引擎。 */
internal class ModerationEngine(
    private val settings: RedactSettings,
    internal val dictionary: DictionaryManager,
    private val logger: Logger
) : RedactService, AutoCloseable {
    /**
     * Cleared exactly once by close(), which is why every background task checks it and stops when
     * it is false.
     */
    private val running = AtomicBoolean(true)
    /**
     * Guard that allows at most one database initialization to be queued or running at any time.
     */
    private val databaseConnecting = AtomicBoolean(false)
    /**
     * Stays false until initialization succeeds, then tracks the outcome of the latest database
     * operation. Cloud review is refused while it is false.
     */
    private val databaseHealthy = AtomicBoolean(false)
    /**
     * Fixed-size pool with a bounded queue. AbortPolicy makes a full queue throw
     * RejectedExecutionException, which the callers turn into an error result. Database
     * initialization shares this pool and its queue.
     */
    private val worker = ThreadPoolExecutor(
        settings.baidu.workerThreads,
        settings.baidu.workerThreads,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(settings.baidu.queueCapacity),
        namedThreadFactory("Redact-Worker"),
        ThreadPoolExecutor.AbortPolicy()
    )
    /**
     * With a single thread, synchronization and retry runs never overlap, so the watermarks and
     * the retry loop need no extra locking.
     */
    private val scheduler = ScheduledThreadPoolExecutor(1, namedThreadFactory("Redact-Sync")).apply {
        removeOnCancelPolicy = true
    }
    /**
     * Cloud hits that could not be written yet, holding at most queueCapacity entries (see
     * enqueuePending).
     */
    private val pendingWrites = ConcurrentLinkedQueue<PendingWrite>()
    private val gson = Gson()
    private val baiduClient = if (settings.baidu.enabled) BaiduTextClient(settings.baidu, settings.serverId) else null

    /**
     * Written by the worker thread during initialization and read by caller threads, so it must
     * stay volatile.
     */
    @Volatile
    private var repository: MySqlRepository? = null

    /**
     * Highest shared-term id merged so far, used as the start point for incremental sync.
     */
    private val lastTermId = AtomicLong(0)
    /**
     * Highest cloud-hit hash id merged so far.
     */
    private val lastHashId = AtomicLong(0)

    private data class PendingWrite(val record: CloudHitRecord, val terms: List<DictionaryTerm>)

    init {
        // MySQL 初始化在后台线程中进行，不阻塞调用线程。
        if (settings.database.enabled) {
            // Returns immediately; until the repository is published, any cloud request gets an
            // error result.
            submitDatabaseInitialization()
            scheduler.scheduleWithFixedDelay(
                ::synchronizeDatabaseSafely,
                settings.database.syncIntervalSeconds,
                settings.database.syncIntervalSeconds,
                TimeUnit.SECONDS
            )
            // Retries are scheduled only when both the database and the cloud are enabled, because
            // only cloud hits create pending writes.
            if (settings.baidu.enabled) {
                scheduler.scheduleWithFixedDelay(
                    ::retryPendingWritesSafely,
                    settings.baidu.retryIntervalSeconds,
                    settings.baidu.retryIntervalSeconds,
                    TimeUnit.SECONDS
                )
            }
        }
    }

    /**
     * Empty text is never treated as a match.
     */
    override fun containsLocal(content: String): Boolean = content.isNotEmpty() && dictionary.contains(content)

    override fun contains(content: String, enableCloud: Boolean): CompletableFuture<Boolean> {
        if (content.isEmpty()) return CompletableFuture.completedFuture(false)
        if (dictionary.contains(content)) return CompletableFuture.completedFuture(true)
        // dictionary.contains also checks the exact cloud-hit cache, so, as in check, a cached text
        // never goes to the cloud.
        return if (enableCloud && settings.baidu.enabled) submitCloudReview(content).thenApply { it.isViolation } else CompletableFuture.completedFuture(false)
    }

    /**
     * Settles with no cloud call. Dictionary matches come first, then the whole-text cloud cache,
     * and otherwise the text passes.
     */
    override fun checkLocal(content: String): ModerationResult {
        if (content.isEmpty()) return passResult("空文本", cloudUsed = false)
        val local = dictionary.findAll(content)
        // Every local hit carries confidence 1.0 and its own start and end offsets, and the
        // truncated flag is passed through from the dictionary search.
        if (local.matches.isNotEmpty()) {
            return ModerationResult(
                verdict = ModerationVerdict.REJECT,
                isViolation = true,
                hits = local.matches.map { ModerationHit(it.term.value, it.startInclusive, it.endExclusive, ModerationSource.LOCAL_DICTIONARY, it.term.category, 1.0) },
                isCloudUsed = false,
                isTruncated = local.truncated,
                message = "命中本地词库 ${local.matches.size} 处",
                externalId = ""
            )
        }
        // This hit has an empty term and covers the whole text, from 0 to content.length, because
        // the cache matches whole texts only.
        if (dictionary.isExactCloudHit(content)) {
            return ModerationResult(
                verdict = ModerationVerdict.REJECT,
                isViolation = true,
                hits = listOf(ModerationHit("", 0, content.length, ModerationSource.CLOUD_EXACT_CACHE, "cloud-exact-cache", 1.0)),
                isCloudUsed = false,
                isTruncated = false,
                message = "命中已同步的云审核整段缓存",
                externalId = ""
            )
        }
        return passResult("本地检查通过", cloudUsed = false)
    }

    /**
     * A local violation short-circuits, so the cloud only ever sees text the dictionary passed.
     */
    override fun check(content: String, enableCloud: Boolean): CompletableFuture<ModerationResult> {
        val local = checkLocal(content)
        if (local.isViolation || !enableCloud || !settings.baidu.enabled || content.isEmpty()) return CompletableFuture.completedFuture(local)
        return submitCloudReview(content)
    }

    override fun sanitizeLocal(content: String): String = dictionary.sanitize(content, settings.sanitization.replacement)

    override fun sanitizeLocal(content: String, replacement: String): String = dictionary.sanitize(content, replacement)

    override fun sanitize(content: String, enableCloud: Boolean): CompletableFuture<String> {
        return sanitize(content, enableCloud, settings.sanitization.replacement)
    }

    /**
     * A passing text comes back unchanged. An error that counts as a violation (failClosed)
     * replaces the whole text. Any other violation is masked term by term.
     */
    override fun sanitize(content: String, enableCloud: Boolean, replacement: String): CompletableFuture<String> {
        return check(content, enableCloud).thenApply { result ->
            when {
                !result.isViolation -> content
                // Only reached when failClosed is true, because otherwise errorResult has
                // isViolation false and the first branch wins.
                result.verdict == ModerationVerdict.ERROR -> replacement
                else -> dictionary.sanitize(content, replacement)
            }
        }
    }

    /**
     * Cloud calls are allowed only once the database is connected and healthy, so every hit can be
     * shared. Otherwise callers get an error that blocks or passes according to failClosed.
     */
    private fun submitCloudReview(content: String): CompletableFuture<ModerationResult> {
        if (repository == null || !databaseHealthy.get()) {
            return CompletableFuture.completedFuture(errorResult("MySQL 尚未就绪，未调用百度云审核", cloudUsed = false))
        }
        return try {
            CompletableFuture.supplyAsync({ performCloudReview(content) }, worker)
        } catch (rejected: RejectedExecutionException) {
            CompletableFuture.completedFuture(errorResult("云审核队列已满", cloudUsed = false))
        }
    }

    /**
     * Runs on a worker thread. Any non-PASS verdict counts as a violation.
     */
    private fun performCloudReview(content: String): ModerationResult {
        return try {
            val review = requireNotNull(baiduClient).review(content)
            when (review.verdict) {
                ModerationVerdict.PASS -> ModerationResult(ModerationVerdict.PASS, false, review.hits, true, false, review.message, review.externalIds.distinct().joinToString(","))
                else -> {
                    // The hash returned here becomes the record's key, and the text is cached
                    // locally before persistence so that repeats are rejected even if the write
                    // fails.
                    val exactHash = dictionary.exactContents.add(content)
                    val terms = extractLearnedTerms(review.hits)
                    // Learned terms enter the dictionary before the future completes, so
                    // sanitize() can already mask them.
                    dictionary.addTerms(terms)
                    val record = CloudHitRecord(
                        contentHash = exactHash,
                        content = content,
                        verdict = review.verdict.name,
                        externalIds = review.externalIds.distinct().joinToString(","),
                        categoriesJson = gson.toJson(review.categories),
                        learnedTermsJson = gson.toJson(terms.map { it.value }),
                        serverId = settings.serverId
                    )
                    // The result still reports the violation when persisting fails, and the
                    // message notes that the record was queued.
                    val persisted = persistOrQueue(record, terms)
                    ModerationResult(
                        review.verdict,
                        true,
                        review.hits,
                        true,
                        false,
                        if (persisted) review.message else "${review.message}; MySQL 写入失败，已进入内存重试队列",
                        review.externalIds.distinct().joinToString(",")
                    )
                }
            }
        } catch (failure: Throwable) {
            logger.log(Level.WARNING, "Redact 百度云审核失败: ${failure.message}")
            errorResult("百度云审核失败: ${failure.message ?: failure.javaClass.simpleName}", cloudUsed = true)
        }
    }

    /**
     * Keeps hit terms whose trimmed code-point length lies within the learning bounds, with both
     * bounds inclusive. With bounds 2..10, " ab " is trimmed to "ab" (2 code points) and kept,
     * while a single character is dropped. Terms are de-duplicated by normalized form, and the
     * first raw spelling wins.
     */
    private fun extractLearnedTerms(hits: List<ModerationHit>): List<DictionaryTerm> {
        val result = LinkedHashMap<String, DictionaryTerm>()
        hits.forEach { hit ->
            val raw = hit.term.trim()
            val length = raw.codePointCount(0, raw.length)
            if (raw.isBlank() || length !in settings.learning.minTermCodepoints..settings.learning.maxTermCodepoints) return@forEach
            val normalized = dictionary.normalizer.normalizeToString(raw)
            if (normalized.isNotEmpty()) result.putIfAbsent(normalized, DictionaryTerm(raw, hit.category, "baidu"))
        }
        return result.values.toList()
    }

    /**
     * Returns true only when the write succeeded. Any other outcome leaves the record in
     * pendingWrites.
     */
    private fun persistOrQueue(record: CloudHitRecord, terms: List<DictionaryTerm>): Boolean {
        // The repository can be null here if close() ran while the review was in flight.
        val connectedRepository = repository ?: run {
            enqueuePending(record, terms)
            return false
        }
        return try {
            connectedRepository.persistCloudHit(record, terms)
            databaseHealthy.set(true)
            true
        } catch (failure: Throwable) {
            databaseHealthy.set(false)
            logger.log(Level.WARNING, "Redact 云命中写入 MySQL 失败: ${failure.message}")
            enqueuePending(record, terms)
            false
        }
    }

    /**
     * Drops the oldest entries until there is room. With capacity 3 and 3 pending, one entry is
     * polled and then the new one added, leaving 3.
     */
    private fun enqueuePending(record: CloudHitRecord, terms: List<DictionaryTerm>) {
        while (pendingWrites.size >= settings.baidu.queueCapacity && pendingWrites.poll() != null) Unit
        pendingWrites.add(PendingWrite(record, terms))
    }

    private fun submitDatabaseInitialization() {
        // The compare-and-set means repeated calls from the sync timer do nothing while an attempt
        // is still in progress.
        if (!running.get() || !databaseConnecting.compareAndSet(false, true)) return
        try {
            worker.execute {
                try {
                    initializeDatabase()
                } finally {
                    databaseConnecting.set(false)
                }
            }
        } catch (rejected: RejectedExecutionException) {
            // Without this reset a full worker queue would block every later attempt.
            databaseConnecting.set(false)
        }
    }

    /**
     * Builds a candidate repository and loads all shared terms plus the most recent hashes up to
     * the cache size. The candidate is published only if the engine is still running.
     */
    private fun initializeDatabase() {
        if (!running.get() || repository != null) return
        var candidate: MySqlRepository? = null
        try {
            candidate = MySqlRepository(settings.database, dictionary.normalizer)
            candidate.migrate()
            val loadedTerms = candidate.loadAllTerms()
            dictionary.addTerms(loadedTerms.map { it.term })
            // Watermarks start at the highest loaded ids, so the first incremental sync skips rows
            // already loaded.
            lastTermId.set(loadedTerms.maxOfOrNull { it.id } ?: 0)
            val recentHashes = candidate.loadRecentHashes(settings.matcher.exactCacheSize)
            recentHashes.forEach { record -> dictionary.exactContents.add(record.hash) }
            lastHashId.set(recentHashes.maxOfOrNull { it.id } ?: 0)
            if (running.get()) {
                repository = candidate
                // Clearing the local variable stops the finally block from closing the published
                // repository. An unpublished or failed candidate is always closed.
                candidate = null
                databaseHealthy.set(true)
                logger.info("Redact MySQL 已就绪：共享词 ${loadedTerms.size}，云命中缓存 ${recentHashes.size}，当前总词数 ${dictionary.termCount()}")
            }
        } catch (failure: Throwable) {
            logger.log(Level.WARNING, "Redact MySQL 初始化失败，将定时重试: ${failure.message}")
        } finally {
            candidate?.close()
        }
    }

    /**
     * Runs on the scheduler. While no repository exists, it only triggers reconnection.
     */
    private fun synchronizeDatabaseSafely() {
        if (!running.get()) return
        val connectedRepository = repository ?: run { submitDatabaseInitialization(); return }
        try {
            // Reads in batches after the watermark, which moves to the last row's id each time. A
            // batch of fewer than 10,000 rows counts as the last one, so 25,000 new rows are read
            // as 10,000, 10,000, then 5,000.
            while (running.get()) {
                val rows = connectedRepository.loadTermsAfter(lastTermId.get())
                if (rows.isEmpty()) break
                dictionary.addTerms(rows.map { it.term })
                lastTermId.set(rows.last().id)
                if (rows.size < 10_000) break
            }
            while (running.get()) {
                val rows = connectedRepository.loadHashesAfter(lastHashId.get())
                if (rows.isEmpty()) break
                rows.forEach { record -> dictionary.exactContents.add(record.hash) }
                lastHashId.set(rows.last().id)
                if (rows.size < 10_000) break
            }
            databaseHealthy.set(true)
        } catch (failure: Throwable) {
            databaseHealthy.set(false)
            logger.log(Level.WARNING, "Redact MySQL 增量同步失败: ${failure.message}")
        }
    }

    /**
     * Writes at most queueCapacity records per run, counting only successful writes, and stops at
     * the first failure.
     */
    private fun retryPendingWritesSafely() {
        if (!running.get()) return
        val connectedRepository = repository ?: return
        var attempts = 0
        while (attempts < settings.baidu.queueCapacity) {
            val pending = pendingWrites.poll() ?: return
            try {
                connectedRepository.persistCloudHit(pending.record, pending.terms)
                databaseHealthy.set(true)
                attempts++
            } catch (failure: Throwable) {
                databaseHealthy.set(false)
                // The failed record goes back to the tail, so it is retried after the others
                // rather than first.
                pendingWrites.add(pending)
                logger.log(Level.WARNING, "Redact MySQL 重试写入仍失败: ${failure.message}")
                return
            }
        }
    }

    private fun passResult(message: String, cloudUsed: Boolean): ModerationResult = ModerationResult(ModerationVerdict.PASS, false, emptyList(), cloudUsed, false, message, "")
    /**
     * failClosed decides whether an error counts as a violation.
     */
    private fun errorResult(message: String, cloudUsed: Boolean): ModerationResult = ModerationResult(ModerationVerdict.ERROR, settings.baidu.failClosed, emptyList(), cloudUsed, false, message, "")

    /**
     * Idempotent through the compare-and-set. The scheduler is interrupted at once, while the
     * worker gets up to 5 seconds to finish queued reviews before being forced down.
     */
    override fun close() {
        if (!running.compareAndSet(true, false)) return
        scheduler.shutdownNow()
        worker.shutdown()
        try {
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) worker.shutdownNow()
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
            worker.shutdownNow()
        }
        repository?.close()
        repository = null
    }

    private companion object {
        /**
         * Each factory has its own counter, which gives names such as Redact-Worker-1. The threads
         * are daemons, so they do not keep the JVM alive.
         */
        fun namedThreadFactory(prefix: String): ThreadFactory {
            val id = AtomicInteger()
            return ThreadFactory { runnable -> Thread(runnable, "$prefix-${id.incrementAndGet()}").apply { isDaemon = true } }
        }
    }
}
