/*
 * Uploads versions of one topic through FastPropertyPublisher, each with an expire time in its
 * meta data and a PurgePolicy, then lists the versions left in DirectoryStore. The first part
 * checks that expired versions are purged only down to the policy's minimum, the second that
 * versions over the maximum are purged oldest first.
 */
package com.netflix.hermes;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.cassandra.MonitorRegistrySnapshot;
import com.netflix.hermes.data.ByteArrayDataEntry;
import com.netflix.hermes.data.CassandraDataPointer;
import com.netflix.hermes.data.MetaData;
import com.netflix.hermes.publisher.FastPropertyPublisher;
import com.netflix.hermes.publisher.PurgePolicy;
import com.netflix.hermes.repository.DirectoryStore;

/**
 * Uploading a version stores it and purges the archive by the purge policy.
 */
public class PublisherTest {
    private static MonitorRegistrySnapshot monitors;


    @BeforeClass
    public static void setUp() throws Exception {
        monitors = new MonitorRegistrySnapshot();
        RepositoryTest.configure();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        monitors.restore();
    }

    /**
     * Version, column and content are all the same timestamp string, so the listing shows directly
     * which uploads survived.
     */
    private static void upload(FastPropertyPublisher publisher, String topic, String version, String expireTime, PurgePolicy policy)
            throws Exception {
        CassandraDataPointer pointer = new CassandraDataPointer.Builder().topic(topic).version(version).hasMetaData(true)
                .hasContent(true).cluster("hermescl").keyspace("hermes").columnFamily("content").rowId(topic).column(version).build();
        publisher.upload(pointer, ByteArrayDataEntry.newInstance(version.getBytes(StandardCharsets.UTF_8),
                new MetaData.Builder().expireTime(expireTime).build(), pointer), policy);
    }

    @Test
    public void uploadPurgesExpiredVersionsDownToTheMinimumAndOldVersionsOverTheMaximum() throws Exception {
        FastPropertyPublisher publisher = new FastPropertyPublisher();
        PurgePolicy keepTwoToTen = new PurgePolicy.Builder().maxNumOfVersions(10).minNumOfVersions(2).build();
        // One expire time long past and one far ahead, so the first three uploads are expired and
        // the later ones live.
        String past = "2000-01-01T00:00:00.000Z";
        String future = "9999-12-31T23:59:59.999Z";
        upload(publisher, "purgeTopic", "2026-01-01T00:00:00.000Z", past, keepTwoToTen);
        upload(publisher, "purgeTopic", "2026-01-02T00:00:00.000Z", past, keepTwoToTen);
        upload(publisher, "purgeTopic", "2026-01-03T00:00:00.000Z", past, keepTwoToTen);
        // three expired versions and a live one: expired ones go until two versions are left
        upload(publisher, "purgeTopic", "2026-01-04T00:00:00.000Z", future, keepTwoToTen);
        // After the fourth upload there are four versions with 01 to 03 expired; removing the
        // oldest expired ones stops once two are left, so 01 and 02 go and 03 stays though
        // expired, and the listing is compared in ascending order.
        assertEquals("[2026-01-03T00:00:00.000Z, 2026-01-04T00:00:00.000Z]",
                new ArrayList<String>(new DirectoryStore().getAllVersons("purgeTopic").keySet()).toString());

        // over the maximum, the oldest go first
        upload(publisher, "purgeTopic", "2026-01-05T00:00:00.000Z", future,
                new PurgePolicy.Builder().maxNumOfVersions(1).minNumOfVersions(1).build());
        // With a maximum of one, versions 03, 04 and 05 shrink to the newest, 05.
        assertEquals("[2026-01-05T00:00:00.000Z]",
                new ArrayList<String>(new DirectoryStore().getAllVersons("purgeTopic").keySet()).toString());
    }
}
