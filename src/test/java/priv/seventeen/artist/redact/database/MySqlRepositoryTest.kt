/*
 * Tests MySqlRepository against a live MySQL-compatible database. Each test takes a migrated
 * repository with both tables emptied through sharedRepository and closes it afterwards, and
 * ModerationEngineTest and RedactPluginTest use the same helper to start from empty tables. The
 * rows helper reads tables over its own JDBC connection, so assertions see what was stored, not
 * what the repository reports.
 */
package priv.seventeen.artist.redact.database

import java.sql.DriverManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import priv.seventeen.artist.redact.config.DatabaseSection
import priv.seventeen.artist.redact.dictionary.ContentHash
import priv.seventeen.artist.redact.dictionary.DictionaryTerm
import priv.seventeen.artist.redact.dictionary.TextNormalizer

/** Runs against the MariaDB that config.yml's defaults name (.ci/run starts it). */
class MySqlRepositoryTest {

    private lateinit var repository: MySqlRepository

    @BeforeEach
    fun emptyTables() {
        repository = sharedRepository()
    }

    @AfterEach
    fun close() = repository.close()

    /**
     * Returns every row as its column values read as strings.
     */
    private fun rows(query: String): List<List<String>> = connect().use { connection ->
        connection.createStatement().executeQuery(query).use { result ->
            buildList {
                while (result.next()) add((1..result.metaData.columnCount).map { result.getString(it) })
            }
        }
    }

    @Test
    fun `a repeated cloud hit keeps one row with occurrences and first and last server`() {
        repository.persistCloudHit(cloudHit("违规内容😀", "server-a"), emptyList())
        repository.persistCloudHit(cloudHit("违规内容😀", "server-b"), emptyList())
        // The two hits leave one row: occurrences is 2, the first server is kept and the last is
        // updated, and the emoji content survives the round trip.
        assertEquals(
            listOf(listOf("违规内容😀", "2", "server-a", "server-b")),
            rows("SELECT content, occurrences, first_server_id, last_server_id FROM redact_cloud_hits")
        )
    }

    @Test
    fun `terms that normalise alike share one row and the first spelling stays`() {
        // Ｂad and b a d both normalise to bad, and -- normalises to nothing because it is all
        // separators.
        val terms = listOf("Ｂad", "b a d", "--", "other").map { DictionaryTerm(it, "abuse", "baidu") }
        repository.persistCloudHit(cloudHit("text", "server-a"), terms)
        // Only the first spelling of bad is stored, and -- is not stored at all.
        assertEquals(listOf("Ｂad", "other"), repository.loadAllTerms().map { it.term.value })
    }

    @Test
    fun `cursors page in ascending id order and recent hashes are the newest, ascending`() {
        listOf("one", "two", "three").forEach { repository.persistCloudHit(cloudHit(it, "server-a"), listOf(DictionaryTerm(it, "c", "baidu"))) }
        // Paging passes the last id seen as the next cursor, so a limit of 2 over three rows
        // leaves one row for the second page.
        val firstPage = repository.loadTermsAfter(0, limit = 2)
        assertEquals(listOf("one", "two"), firstPage.map { it.term.value })
        assertEquals(listOf("three"), repository.loadTermsAfter(firstPage.last().id).map { it.term.value })

        val hashes = repository.loadHashesAfter(0, limit = 2)
        assertEquals(listOf("one", "two").map(ContentHash::ofText), hashes.map { it.hash })
        assertEquals(listOf(ContentHash.ofText("three")), repository.loadHashesAfter(hashes.last().id).map { it.hash })
        // loadRecentHashes takes the newest two, two and three, and still lists them oldest first.
        assertEquals(listOf("two", "three").map(ContentHash::ofText), repository.loadRecentHashes(2).map { it.hash })
    }

    companion object {
        /**
         * Opens a connection outside the repository, for the truncates and the row checks.
         */
        private fun connect() = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/arcartx", "arcartx", "arcartx")

        /** A repository on the default settings, with both tables migrated (twice) and emptied. */
        fun sharedRepository(): MySqlRepository =
            MySqlRepository(DatabaseSection(), TextNormalizer(caseSensitive = false, ignoreSeparators = true)).apply {
                // Migrating twice checks that migrating an already migrated schema does not fail.
                migrate()
                migrate()
                connect().use { connection ->
                    connection.createStatement().use {
                        // Truncating after migration leaves both tables empty for each user of
                        // this helper.
                        it.execute("TRUNCATE redact_dictionary")
                        it.execute("TRUNCATE redact_cloud_hits")
                    }
                }
            }

        /**
         * A REJECT record for the content, keyed by the content's hash and tagged with the server
         * id.
         */
        fun cloudHit(content: String, serverId: String) =
            CloudHitRecord(ContentHash.ofText(content), content, "REJECT", "", "[]", "[]", serverId)
    }
}
