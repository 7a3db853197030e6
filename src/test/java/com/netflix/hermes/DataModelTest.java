/*
 * Checks the hermes data model without any repository: MetaData round-trips through JSON, zlib
 * content passes through DataEntryUtil's preUpdate and postLoad while bad compressed bytes are
 * refused, and CassandraDataPointer equality leaves out whether the pointer has content.
 */
package com.netflix.hermes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

import com.netflix.hermes.data.ByteArrayDataEntry;
import com.netflix.hermes.data.CassandraDataPointer;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataEntryUtil;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.MetaData;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.util.ChecksumAlgo;
import com.netflix.hermes.util.CompressAlgo;
import com.netflix.hermes.util.TimeUtil;

public class DataModelTest {

    @Test
    public void metaDataSurvivesJsonWithItsCrc32AsANumberAndEpochExpireTimes() throws Exception {
        byte[] content = "some content".getBytes(StandardCharsets.UTF_8);
        // ChecksumAlgo yields the checksum as a string; the JSON form below must hold the same
        // CRC32 as a number.
        String crc = ChecksumAlgo.CRC32.calculateChecksum(content);
        MetaData metaData = new MetaData.Builder().size(content.length).checksum(crc).compress(CompressAlgo.zlib)
                .expireTime("2030-01-02T03:04:05.006Z").customField("owner", "me").build();

        JSONObject json = metaData.toJSONObject();
        java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();
        crc32.update(content);
        assertEquals(crc32.getValue(), json.getLong("checksum"));

        // Parsing the JSON text rather than reusing the object checks a real round-trip, with the
        // checksum turned back into its original string.
        MetaData parsed = new MetaData(new JSONObject(json.toString()));
        assertEquals(crc, parsed.getChecksum());
        assertEquals(CompressAlgo.zlib, parsed.getCompressAlgo());
        assertEquals("me", parsed.getCustomFieldMap().get("owner"));
        assertEquals("2030-01-02T03:04:05.006Z", parsed.getExpireTime());

        // An expire time written as an epoch number is read back as the same instant in ISO form
        // with milliseconds.
        json.put("expireTime", TimeUtil.convertISO8601DateToEpoc("2031-01-01T00:00:00.000Z"));
        assertEquals("2031-01-01T00:00:00.000Z", new MetaData(json).getExpireTime());
        try {
            // The builder rejects the value at the expireTime call itself, before build.
            new MetaData.Builder().expireTime("tomorrow");
            fail("bad expire time accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void compressedContentIsCheckedAndRestoredAndGarbageIsRefused() throws Exception {
        byte[] content = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa".getBytes(StandardCharsets.UTF_8);
        // preUpdate records the original length as size and the stored, compressed length as
        // compressedSize.
        DataEntry stored = DataEntryUtil.getInstance().preUpdate(
                ByteArrayDataEntry.newInstance(content, new MetaData.Builder().compress(CompressAlgo.zlib).build(), null));
        assertEquals(content.length, stored.getMetaData().getSize());
        assertEquals(stored.getContentAsByteArray().length, stored.getMetaData().getCompressedSize());
        // postLoad decompresses back to exactly the original bytes.
        assertArrayEquals(content, DataEntryUtil.getInstance().postLoad(stored).getContentAsByteArray());

        // bytes that are not zlib data, described by meta data that matches them
        byte[] garbage = "not compressed at all".getBytes(StandardCharsets.UTF_8);
        // Size and checksum are made to match the garbage, so those checks pass and the failure
        // has to come from decompressing it.
        MetaData garbageMeta = new MetaData.Builder(stored.getMetaData()).compressedSize(garbage.length)
                .compressedChecksum(ChecksumAlgo.CRC32.calculateChecksum(garbage)).build();
        try {
            DataEntryUtil.getInstance().postLoad(ByteArrayDataEntry.newInstance(garbage, garbageMeta, null));
            fail("garbage decompressed");
        } catch (RepositoryReadException expected) {
        }
    }

    @Test
    public void equalPointersAreOneKeyOfAHashSet() throws Exception {
        Set<DataPointer> pointers = new HashSet<DataPointer>();
        pointers.add(new CassandraDataPointer.Builder().topic("topic").version("v1").hasMetaData(true).hasContent(true)
                .cluster("cl").keyspace("ks").columnFamily("content").rowId("topic").column("v1").build());
        // Differs from the stored pointer only in hasContent, so the set finds it only if equals
        // and hashCode leave that flag out.
        DataPointer sameWithoutContent = new CassandraDataPointer.Builder().topic("topic").version("v1").hasMetaData(true)
                .hasContent(false).cluster("cl").keyspace("ks").columnFamily("content").rowId("topic").column("v1").build();
        assertTrue(pointers.contains(sameWithoutContent));
    }
}
