/*
 * Maps audio channel layouts to a label and a channel count, with lookups from either one; an
 * unknown label falls back to NONE, while an unmatched count throws IllegalArgumentException.
 */
package com.netflix.content;

import java.util.HashMap;
import java.util.Map;

public enum AudioChannels {
    CHANNEL_2("2.0", 2),
    CHANNEL_5_1("5.1", 6),
    CHANNEL_7_1("7.1", 8),
    CHANNEL_MONO("1.0", 1),
    NONE("", 0),
    UNKNOWN("UNKNOWN", -1),;

    /**
     * Keyed by label and filled in the static block once all constants exist; the labels are
     * distinct, so no entry is overwritten.
     */
    private static final Map<String, AudioChannels> wnsNameToAudioChannelsMap = new HashMap<String, AudioChannels>(values().length);

    static {
        for (AudioChannels channel : values()) {
            wnsNameToAudioChannelsMap.put(channel.getWnsName(), channel);
        }
    }

    /**
     * Any label with no entry, null included, returns NONE instead of throwing, so "5.1" gives
     * CHANNEL_5_1 and "3.0" gives NONE.
     */
    public static final AudioChannels fromWnsName(final String wnsName) {
        AudioChannels channel = wnsNameToAudioChannelsMap.get(wnsName);

        if (channel == null) {
            return NONE;
        } else {
            return channel;
        }
    }

    /**
     * Scans the map's values in no fixed order, but the counts are distinct, so 6 always yields
     * CHANNEL_5_1 and 0 yields NONE, while 3 throws.
     */
    public static final AudioChannels fromNumChannels(final int numChannels) {
        for (AudioChannels ac : wnsNameToAudioChannelsMap.values()) {
            if (ac.numChannels == numChannels) {
                return ac;
            }
        }
        throw new IllegalArgumentException("Unable to convert from num channels: " + numChannels);
    }

    /**
     * A null count throws IllegalArgumentException rather than failing on unboxing.
     */
    public static final AudioChannels fromNumChannels(final Integer numChannels) {
        if (numChannels != null) {
            return fromNumChannels(numChannels.intValue());
        } else {
            throw new IllegalArgumentException("Unable to convert from num channels: " + numChannels);
        }
    }

    private final String wnsName;
    private final int numChannels;

    private AudioChannels(final String wnsName, final int numChannels) {
        this.wnsName = wnsName;
        this.numChannels = numChannels;
    }

    public String getWnsName() {
        return wnsName;
    }

    public int getNumChannels() {
        return numChannels;
    }
}
