/*
 * Checks that profiles are found by protocol name, by video or audio name, by id with or without
 * channel count, and the HD bit rate threshold of one profile.
 */
package com.netflix.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The profile look-ups by protocol name, id and channels, and the HD threshold.
 */
public class ContentProfileTest {
    @Test
    public void lookups() {
        assertEquals(ContentProfile.PLAYREADY_VC1AP_NONE, ContentProfile.fromProfileName("playready-vc1ap-none"));
        assertNull(ContentProfile.fromProfileName("ddplus-5.1-asf")); // 2.7 name only
        assertEquals(ContentProfile.PLAYREADY_VC1AP_NONE, ContentProfile.fromVideoProfileName("playready-vc1ap-asf"));
        assertNull(ContentProfile.fromVideoProfileName("playready-wma-2-asf")); // audio
        assertEquals(ContentProfile.PLAYREADY_NONE_WMA2, ContentProfile.fromAudioProfileName("playready-wma-2-asf"));
        assertEquals(ContentProfile.DDPLUS_51_ASF, ContentProfile.fromProfileId(12, AudioChannels.CHANNEL_5_1));
        // Id 12 maps to a profile only together with 5.1 channels; with two channels no profile
        // matches.
        assertNull(ContentProfile.fromProfileId(12, AudioChannels.CHANNEL_2));
        assertEquals(ContentProfile.BD_H264_NONE, ContentProfile.fromProfileID(20));
        assertTrue(ContentProfile.WMDRM10_WMV3_WMA2.isBitRateHD(3500));
        // The threshold is inclusive: 3500 counts as HD and 3499 does not.
        assertFalse(ContentProfile.WMDRM10_WMV3_WMA2.isBitRateHD(3499));
    }
}
