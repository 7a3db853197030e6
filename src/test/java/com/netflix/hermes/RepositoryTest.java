/*
 * Exercises the Cassandra, S3 and direct repositories end to end. Each test gets a repository from
 * the factory by type, writes a data entry under a pointer, reads it back, and checks content,
 * metadata, version order, chunking, checksum rejection or removal. Class setup points the shared
 * global configuration at an in-memory keyspace and in-memory AWS clients before any repository is
 * made. Tests use different topics, so one test's entries never meet another's.
 */
package com.netflix.hermes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.BeforeClass;
import org.junit.AfterClass;
import org.junit.Test;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.serializers.StringSerializer;
import com.netflix.cassandra.MonitorRegistrySnapshot;
import com.netflix.aws.S3.NFS3Exception;
import com.netflix.cassandra.NFAstyanaxManager;
import com.netflix.config.ConfigurationManager;
import com.netflix.hermes.data.ByteArrayDataEntry;
import com.netflix.hermes.data.CassandraDataPointer;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.DirectDataPointer;
import com.netflix.hermes.data.MetaData;
import com.netflix.hermes.data.S3DataPointer;
import com.netflix.hermes.exception.ContentNotFoundException;
import com.netflix.hermes.exception.DirectoryEntryNotFoundException;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.RepositoryWriteException;
import com.netflix.hermes.repository.Repository;
import com.netflix.hermes.repository.RepositoryFactory;
import com.netflix.hermes.repository.RepositoryType;
import com.netflix.hermes.util.CompressAlgo;

/**
 * The repositories over the in-memory keyspace and the in-memory S3 client.
 */
public class RepositoryTest {
    /**
     * Assigned in setUp and restored in tearDown, so whatever it records at the start is put back
     * after all tests.
     */
    private static MonitorRegistrySnapshot monitors;

    @AfterClass
    public static void tearDown() throws Exception {
        // Returns the monitor registry to the state captured before configure ran.
        monitors.restore();
    }


    /** Settings of a hermes keyspace in memory (and S3 in memory). */
    public static void configure() {
        // Public and static so SubscriptionTest reuses these settings; they go into the
        // process-wide configuration and stay set for the rest of the JVM.
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        // The cluster and keyspace set here must match what cassPointer builds into every pointer
        // and what the checksum test passes to NFAstyanaxManager.
        config.setProperty("hermes.cass.cluster", "hermescl");
        config.setProperty("hermes.cass.keyspace", "hermes");
        // The property key starts with the cluster and keyspace values above, hermescl then
        // hermes, so it applies to exactly this keyspace.
        config.setProperty("hermescl.hermes.astyanax.servers", "127.0.0.1:9160");
        config.setProperty("hermescl.hermes.astyanax.failOnClusterNotFound", "false");
        // The S3 tests depend on this switch to in-memory AWS clients.
        config.setProperty("netflix.aws.clients.inMemory", "true");
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // Taken before configure, so restore also covers monitors created by repositories built
        // later.
        monitors = new MonitorRegistrySnapshot();
        configure();
    }

    /**
     * Row id equals the topic and the column equals the version, in column family content; the
     * checksum test relies on that when it writes row badTopic directly.
     */
    private static CassandraDataPointer cassPointer(String topic, String version) {
        return new CassandraDataPointer.Builder().topic(topic).version(version).hasMetaData(true).hasContent(true)
                .cluster("hermescl").keyspace("hermes").columnFamily("content").rowId(topic).column(version).build();
    }

    /**
     * Requests zlib compression in the metadata, while the tests expect get to return the original
     * bytes, so the repository must undo it on read.
     */
    private static DataEntry entry(byte[] content, DataPointer pointer) {
        return ByteArrayDataEntry.newInstance(content, new MetaData.Builder().compress(CompressAlgo.zlib).build(), pointer);
    }

    @Test
    public void cassandraRepositoryStoresCompressedContentWithMetaDataAndRemovesIt() throws Exception {
        // Size is checked against the uncompressed length, 38 bytes for this string (three
        // 12-character words plus two spaces), not the stored compressed length.
        Repository repo = RepositoryFactory.getInstance().getRepository(RepositoryType.cass);
        byte[] content = "hello hermes hello hermes hello hermes".getBytes(StandardCharsets.UTF_8);
        CassandraDataPointer pointer = cassPointer("cassTopic", "2026-01-01T00:00:00.000Z");
        repo.put(pointer, entry(content, pointer));

        DataEntry got = repo.get(pointer);
        assertArrayEquals(content, got.getContentAsByteArray());
        assertEquals(CompressAlgo.zlib, got.getMetaData().getCompressAlgo());
        assertEquals(content.length, got.getMetaData().getSize());

        // versions only go forward
        CassandraDataPointer older = cassPointer("cassTopic", "2025-01-01T00:00:00.000Z");
        try {
            // This version is a year before the stored one; put must throw
            // RepositoryWriteException instead of replacing the newer entry.
            repo.put(older, entry(content, older));
            fail("older version accepted");
        } catch (RepositoryWriteException expected) {
        }

        // After remove, get throws DirectoryEntryNotFoundException instead of returning empty
        // content.
        repo.remove(pointer);
        try {
            repo.get(pointer);
            fail("removed entry still read");
        } catch (DirectoryEntryNotFoundException expected) {
        }
    }

    @Test
    public void largeContentGoesThroughChunkedStorage() throws Exception {
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        // Per-topic keys end in the topic name; with a threshold of 100 and a chunk size of 64,
        // splitting the 1000 bytes gives 15 full chunks and a last one of 40.
        config.setProperty("hermes.repository.cass.chunkingThreshold.chunkTopic", "100");
        config.setProperty("hermes.repository.cass.chunkSize.chunkTopic", "64");
        // The repository is fetched after the properties are set, so it sees them.
        Repository repo = RepositoryFactory.getInstance().getRepository(RepositoryType.cass);
        byte[] content = new byte[1000];
        // Fills the array with index-derived bytes rather than zeros, so the comparison checks
        // real data through reassembly.
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31 + i / 7);
        }
        CassandraDataPointer pointer = cassPointer("chunkTopic", "2026-01-01T00:00:00.000Z");
        repo.put(pointer, entry(content, pointer));
        assertArrayEquals(content, repo.get(pointer).getContentAsByteArray());
        // The flag shows the chunked path was taken, not just that the bytes match.
        assertTrue(repo.get(pointer).getMetaData().getIsChunked());
    }

    @Test
    public void largeS3ContentGoesThroughChunkedObjects() throws Exception {
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        // Same threshold and chunk size as the Cassandra test, under the s3 prefix and this test's
        // topic.
        config.setProperty("hermes.repository.s3.chunkingThreshold.s3ChunkTopic", "100");
        config.setProperty("hermes.repository.s3.chunkSize.s3ChunkTopic", "64");
        Repository repo = RepositoryFactory.getInstance().getRepository(RepositoryType.s3);
        byte[] content = new byte[1000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 17 + i / 5);
        }
        // The key is topic/1; chunking is checked through the content and the isChunked flag, not
        // by listing objects.
        S3DataPointer pointer = new S3DataPointer.Builder().topic("s3ChunkTopic").version("2026-01-01T00:00:00.000Z")
                .hasMetaData(true).hasContent(true).bucket("hermes-bucket").key("s3ChunkTopic/1").build();
        repo.put(pointer, entry(content, pointer));
        DataEntry got = repo.get(pointer);
        assertArrayEquals(content, got.getContentAsByteArray());
        assertTrue(got.getMetaData().getIsChunked());
        // Removing a chunked entry must also make a later get report the directory entry as
        // missing.
        repo.remove(pointer);
        try {
            repo.get(pointer);
            fail("removed entry still read");
        } catch (DirectoryEntryNotFoundException expected) {
        }
    }

    @Test
    public void contentNotMatchingItsChecksumIsRejected() throws Exception {
        Repository repo = RepositoryFactory.getInstance().getRepository(RepositoryType.cass);
        byte[] content = "the real content".getBytes(StandardCharsets.UTF_8);
        CassandraDataPointer pointer = cassPointer("badTopic", "2026-01-01T00:00:00.000Z");
        // Stores content normally first, so the repository holds what it wrote at put.
        repo.put(pointer, entry(content, pointer));

        // another writer overwrites the stored (compressed) content behind hermes' back
        MutationBatch m = NFAstyanaxManager.getInstance().getKeyspace("hermescl", "hermes").prepareMutationBatch();
        // Both strings are 16 bytes long, so a size check alone would not catch the swap; the null
        // argument is the TTL.
        m.withRow(new ColumnFamily<String, String>("content", StringSerializer.get(), StringSerializer.get()), "badTopic")
                .putColumn(pointer.getColumn(), CompressAlgo.zlib.compress("other content!!!".getBytes(StandardCharsets.UTF_8)), null);
        m.execute();
        try {
            // The replacement is valid zlib, so decompression succeeds and only the content check
            // can reject it.
            repo.get(pointer);
            fail("corrupt content accepted");
        } catch (RepositoryReadException expected) {
        }
    }

    @Test
    public void s3RepositoryStoresAndReportsMissingObjects() throws Exception {
        Repository repo = RepositoryFactory.getInstance().getRepository(RepositoryType.s3);
        byte[] content = "stored in s3".getBytes(StandardCharsets.UTF_8);
        S3DataPointer pointer = new S3DataPointer.Builder().topic("s3Topic").version("2026-01-01T00:00:00.000Z").hasMetaData(true)
                .hasContent(true).bucket("hermes-bucket").key("s3Topic/1").build();
        repo.put(pointer, entry(content, pointer));
        assertArrayEquals(content, repo.get(pointer).getContentAsByteArray());

        // Nothing was written under key s3Topic/none; the missing object must be reported as
        // ContentNotFoundException.
        S3DataPointer missing = new S3DataPointer.Builder().topic("s3Topic").version("2026-01-02T00:00:00.000Z").hasMetaData(false)
                .hasContent(true).bucket("hermes-bucket").key("s3Topic/none").build();
        try {
            repo.get(missing);
            fail("missing object read");
        } catch (ContentNotFoundException expected) {
        }

        // a bucket that does not exist is no missing content: S3 reports NoSuchBucket
        S3DataPointer noBucket = new S3DataPointer.Builder().topic("s3Topic").version("2026-01-03T00:00:00.000Z").hasMetaData(false)
                .hasContent(true).bucket("no-such-bucket").key("s3Topic/1").build();
        // Only the general RepositoryReadException is caught here, so a ContentNotFoundException
        // that is a subtype of it would also land in this block and must fail the error-type
        // check.
        try {
            repo.get(noBucket);
            fail("object of a missing bucket read");
        } catch (RepositoryReadException e) {
            // getOnlyElement requires exactly one NFS3Exception in the cause chain, so the check
            // holds however the repository wraps it.
            assertEquals(NFS3Exception.ErrorType.NOSUCHBUCKET,
                    Iterables.getOnlyElement(Iterables.filter(Throwables.getCausalChain(e), NFS3Exception.class)).getErrorType());
        }
    }

    @Test
    public void directRepositoryReadsTheContentFromThePointer() throws Exception {
        // A direct pointer carries its content inline as dataString; rebuilding it from toString
        // checks that the string form alone is enough.
        DirectDataPointer pointer = new DirectDataPointer.Builder().topic("directTopic").version("v1").dataString("inline value").build();
        DataPointer parsed = com.netflix.hermes.data.DataPointerManager.getInstance().createDataPointer(pointer.toString());
        // No put comes first: the direct repository reads the value out of the parsed pointer
        // itself.
        DataEntry got = RepositoryFactory.getInstance().getRepository(RepositoryType.direct).get(parsed);
        assertEquals("inline value", new String(got.getContentAsByteArray(), StandardCharsets.UTF_8));
    }
}
