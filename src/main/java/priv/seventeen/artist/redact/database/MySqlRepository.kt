/*
 * Keeps dictionary terms and cloud hit records in two MySQL tables behind a connection pool, and
 * reads both back in ascending id order. `migrate` creates the tables and has to run before any
 * other call touches them. Readers can load everything once, or seed from the newest rows, and
 * then poll with the highest id seen so far to fetch only newer rows. `persistCloudHit` writes the
 * learned terms and the hit record in one transaction, so both are stored or neither is.
 */
package priv.seventeen.artist.redact.database

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import priv.seventeen.artist.redact.config.DatabaseSection
import priv.seventeen.artist.redact.dictionary.ContentHash
import priv.seventeen.artist.redact.dictionary.DictionaryTerm
import priv.seventeen.artist.redact.dictionary.TextNormalizer
import java.sql.Connection
import kotlin.math.min

/**
 * Owns the pool for its whole lifetime. The normalizer is used only to derive the dedup hash of a
 * term when it is inserted.
 */
class MySqlRepository(
    settings: DatabaseSection,
    private val normalizer: TextNormalizer
) : AutoCloseable {
    /**
     * The pool is built in the constructor, so a bad host or bad credentials surface when the
     * repository is created.
     */
    private val dataSource = HikariDataSource(
        HikariConfig().apply {
            poolName = "Redact-MySQL"
            jdbcUrl = buildJdbcUrl(settings)
            username = settings.username
            password = settings.password
            maximumPoolSize = settings.poolSize
            // With no minimum idle count, the pool may close every idle connection and open new
            // ones on demand.
            minimumIdle = 0
            connectionTimeout = settings.connectionTimeoutMs
            // Capped at five seconds: a 30000 ms connection timeout gives 5000, while 2000 ms
            // stays 2000.
            validationTimeout = min(settings.connectionTimeoutMs, 5_000L)
            // A positive value makes pool construction wait this long for a first connection and
            // throw if none is obtained.
            initializationFailTimeout = settings.connectionTimeoutMs
            addDataSourceProperty("cachePrepStmts", "true")
            addDataSourceProperty("prepStmtCacheSize", "250")
            addDataSourceProperty("prepStmtCacheSqlLimit", "2048")
            // Lets the MySQL driver send the batch built in `insertTerms` as a multi-row insert
            // rather than one round trip per term.
            addDataSourceProperty("rewriteBatchedStatements", "true")
        }
    )

    /**
     * Idempotent because of IF NOT EXISTS. It only creates missing tables and never alters
     * existing ones. The unique key on term_hash is what the ON DUPLICATE KEY clause in
     * `insertTerms` relies on.
     */
    fun migrate() {
        dataSource.connection.use { connection ->
            connection.createStatement().use { statement ->
                statement.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS redact_dictionary (
                        id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
                        term_hash BINARY(32) NOT NULL,
                        term MEDIUMTEXT NOT NULL,
                        category VARCHAR(128) NOT NULL,
                        source VARCHAR(32) NOT NULL,
                        created_server_id VARCHAR(64) NOT NULL,
                        created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
                        updated_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
                        PRIMARY KEY (id),
                        UNIQUE KEY uk_redact_dictionary_hash (term_hash)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin
                    """.trimIndent()
                )
                // The unique content_hash makes each distinct content a single row, whose
                // occurrences counter `upsertCloudHit` increments.
                statement.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS redact_cloud_hits (
                        id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,
                        content_hash BINARY(32) NOT NULL,
                        content MEDIUMTEXT NOT NULL,
                        verdict VARCHAR(16) NOT NULL,
                        external_ids TEXT NOT NULL,
                        categories_json MEDIUMTEXT NOT NULL,
                        learned_terms_json MEDIUMTEXT NOT NULL,
                        first_server_id VARCHAR(64) NOT NULL,
                        last_server_id VARCHAR(64) NOT NULL,
                        occurrences BIGINT UNSIGNED NOT NULL DEFAULT 1,
                        created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
                        updated_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
                        PRIMARY KEY (id),
                        UNIQUE KEY uk_redact_cloud_content_hash (content_hash)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin
                    """.trimIndent()
                )
            }
        }
    }

    /**
     * Reads the whole table into memory. Rows come in ascending id order, so the last element's id
     * can be passed to `loadTermsAfter`.
     */
    fun loadAllTerms(): List<StoredTerm> {
        return dataSource.connection.use { connection ->
            connection.prepareStatement(
                "SELECT id, term, category, source FROM redact_dictionary ORDER BY id"
            ).use { statement ->
                statement.executeQuery().use { rows ->
                    buildList {
                        while (rows.next()) {
                            add(
                                StoredTerm(
                                    id = rows.getLong("id"),
                                    term = DictionaryTerm(
                                        value = rows.getString("term"),
                                        category = rows.getString("category"),
                                        source = rows.getString("source")
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Keyset paging: returns at most `limit` rows with id greater than `afterId`, in ascending
     * order. For example, after id 500 with limit 2, it returns ids 501 and 502 if they exist. An
     * empty list means there is nothing newer.
     */
    fun loadTermsAfter(afterId: Long, limit: Int = 10_000): List<StoredTerm> {
        return dataSource.connection.use { connection ->
            connection.prepareStatement(
                "SELECT id, term, category, source FROM redact_dictionary WHERE id > ? ORDER BY id LIMIT ?"
            ).use { statement ->
                statement.setLong(1, afterId)
                statement.setInt(2, limit)
                statement.executeQuery().use { rows ->
                    buildList {
                        while (rows.next()) {
                            add(
                                StoredTerm(
                                    id = rows.getLong("id"),
                                    term = DictionaryTerm(
                                        value = rows.getString("term"),
                                        category = rows.getString("category"),
                                        source = rows.getString("source")
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the newest `limit` rows by id, then returns them oldest first.
     */
    fun loadRecentHashes(limit: Int): List<StoredHash> {
        return dataSource.connection.use { connection ->
            connection.prepareStatement(
                "SELECT id, content_hash FROM redact_cloud_hits ORDER BY id DESC LIMIT ?"
            ).use { statement ->
                statement.setInt(1, limit)
                statement.executeQuery().use { rows ->
                    val buffered = buildList {
                        while (rows.next()) {
                            add(
                                StoredHash(
                                    id = rows.getLong("id"),
                                    hash = ContentHash.fromBytes(rows.getBytes("content_hash"))
                                )
                            )
                        }
                    }
                    // Reversal puts rows in ascending order. With ids 1..10 and limit 3, the query
                    // yields 10, 9, 8 and the method returns 8, 9, 10, so the last id can be
                    // passed on to `loadHashesAfter`.
                    buffered.reversed()
                }
            }
        }
    }

    /**
     * Same keyset paging as `loadTermsAfter`, applied to cloud hit hashes.
     */
    fun loadHashesAfter(afterId: Long, limit: Int = 10_000): List<StoredHash> {
        return dataSource.connection.use { connection ->
            connection.prepareStatement(
                "SELECT id, content_hash FROM redact_cloud_hits WHERE id > ? ORDER BY id LIMIT ?"
            ).use { statement ->
                statement.setLong(1, afterId)
                statement.setInt(2, limit)
                statement.executeQuery().use { rows ->
                    buildList {
                        while (rows.next()) {
                            add(
                                StoredHash(
                                    id = rows.getLong("id"),
                                    hash = ContentHash.fromBytes(rows.getBytes("content_hash"))
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs both writes on one connection inside a single transaction.
     */
    fun persistCloudHit(record: CloudHitRecord, terms: Collection<DictionaryTerm>) {
        dataSource.connection.use { connection ->
            connection.autoCommit = false
            try {
                insertTerms(connection, record.serverId, terms)
                upsertCloudHit(connection, record)
                connection.commit()
            } catch (throwable: Throwable) {
                // Undoes any partial term batch, then rethrows so the caller still sees the
                // original failure.
                connection.rollback()
                throw throwable
            } finally {
                // Restored in every case, so the connection goes back to the pool in autocommit
                // mode.
                connection.autoCommit = true
            }
        }
    }

    /**
     * Adds terms that are new. Existing rows are left untouched because the duplicate-key update
     * assigns updated_at to itself. The key is the hash of the normalized text, so two spellings
     * that normalize alike share one row, and that row keeps the first stored spelling and server
     * id.
     */
    private fun insertTerms(connection: Connection, serverId: String, terms: Collection<DictionaryTerm>) {
        // No statement is prepared for an empty collection.
        if (terms.isEmpty()) return
        connection.prepareStatement(
            """
            INSERT INTO redact_dictionary (term_hash, term, category, source, created_server_id)
            VALUES (?, ?, ?, ?, ?)
            ON DUPLICATE KEY UPDATE updated_at = updated_at
            """.trimIndent()
        ).use { statement ->
            terms.forEach { term ->
                val normalized = normalizer.normalizeToString(term.value)
                // Terms that normalize to nothing are skipped, so they are neither hashed nor
                // stored.
                if (normalized.isEmpty()) return@forEach
                statement.setBytes(1, ContentHash.ofText(normalized).toByteArray())
                statement.setString(2, term.value)
                // Category and source are cut to the widths of their columns: 128 and 32
                // characters.
                statement.setString(3, term.category.take(128))
                statement.setString(4, term.source.take(32))
                statement.setString(5, serverId)
                statement.addBatch()
            }
            // If every term was skipped, the batch is empty and no rows change.
            statement.executeBatch()
        }
    }

    /**
     * The first sighting of a content hash inserts a row with occurrences 1 and the same server
     * recorded as first and last. Each later sighting overwrites the verdict, ids, categories and
     * learned terms and sets last_server_id, but keeps the content and first_server_id. A third
     * sighting therefore leaves occurrences at 3.
     */
    private fun upsertCloudHit(connection: Connection, record: CloudHitRecord) {
        connection.prepareStatement(
            """
            INSERT INTO redact_cloud_hits (
                content_hash, content, verdict, external_ids, categories_json, learned_terms_json,
                first_server_id, last_server_id, occurrences
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)
            ON DUPLICATE KEY UPDATE
                verdict = VALUES(verdict),
                external_ids = VALUES(external_ids),
                categories_json = VALUES(categories_json),
                learned_terms_json = VALUES(learned_terms_json),
                last_server_id = VALUES(last_server_id),
                occurrences = occurrences + 1,
                updated_at = CURRENT_TIMESTAMP(3)
            """.trimIndent()
        ).use { statement ->
            statement.setBytes(1, record.contentHash.toByteArray())
            statement.setString(2, record.content)
            // Truncated to the 16-character width of the verdict column.
            statement.setString(3, record.verdict.take(16))
            statement.setString(4, record.externalIds)
            statement.setString(5, record.categoriesJson)
            statement.setString(6, record.learnedTermsJson)
            statement.setString(7, record.serverId)
            // The same server id is bound twice. On a duplicate, only the last_server_id value is
            // applied.
            statement.setString(8, record.serverId)
            statement.executeUpdate()
        }
    }

    /**
     * Closes the pool. The repository cannot hand out connections afterwards.
     */
    override fun close() {
        dataSource.close()
    }

    private fun buildJdbcUrl(settings: DatabaseSection): String {
        val parameters = settings.parameters.trim().removePrefix("?")
        val suffix = if (parameters.isEmpty()) "" else "?$parameters"
        return "jdbc:mysql://${settings.host}:${settings.port}/${settings.database}$suffix"
    }
}
