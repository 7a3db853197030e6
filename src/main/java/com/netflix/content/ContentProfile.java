package com.netflix.content;

import java.util.HashMap;
import java.util.Map;

/**
 * The definitions of content types.
 *
 */

public enum ContentProfile implements StreamProfile {

    /**
     * Arguments are: 2.6-and-below name, 2.7-and-above name, DRM, type, channels, stream profile
     * ID, minimum HD bit rate in kb/sec, channel description. A null name keeps the profile out of
     * that protocol's lookups. This one has only a 2.6 name, so only fromProfileName finds it.
     * With 3500, a bit rate of 3500 counts as HD and 3499 as SD.
     */
    WMDRM10_WMV3_WMA2("wmdrm10-wmv3-wma.2", null, DRMType.WMDRM10, ProfileType.MUXED, AudioChannels.CHANNEL_2, 1, 3500, "Stereo"),
    WMDRM10_VC1AP_WMA2("wmdrm10-vc1ap-wma.2", null, DRMType.WMDRM10, ProfileType.MUXED, AudioChannels.CHANNEL_2, 4, 2400, "Stereo"),
    PLAYREADY_VC1AP_NONE("playready-vc1ap-none", "playready-vc1ap-asf", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 2, 2400, null),
    /**
     * Integer.MAX_VALUE as the HD threshold means only a bit rate of exactly Integer.MAX_VALUE
     * passes isBitRateHD.
     */
    PLAYREADY_NONE_WMA2("playready-none-wma.2", "playready-wma-2-asf", DRMType.PLAYREADY, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 3, Integer.MAX_VALUE, "Stereo"),
    WMDRM10_VC1AP_NONE("wmdrm10-vc1ap-none", "wmdrm10-vc1ap-asf", DRMType.WMDRM10, ProfileType.VIDEO, AudioChannels.NONE, 10, 2400, null),
    WMDRM10_NONE_WMA2("wmdrm10-none-wma.2", "wmdrm10-wma-2-asf", DRMType.WMDRM10, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 11, Integer.MAX_VALUE, "Stereo"),
    /**
     * This profile has only a 2.7 name, so the 2.6 lookup never returns it. As an audio profile it
     * goes into both 2.7 audio maps.
     */
    DDPLUS_51_ASF(null, "ddplus-5.1-asf", DRMType.NONE, ProfileType.AUDIO, AudioChannels.CHANNEL_5_1, 12, Integer.MAX_VALUE, "Dolby Digital Plus"),

    BD_H264_NONE("bd-h264-none", "bd-h264-m2ts", DRMType.AACS_BLURAY, ProfileType.VIDEO, AudioChannels.NONE, 20, 2400, null),
    BD_NONE_AC32("bd-none-ac3.2", "bd-ac3-2-m2ts", DRMType.AACS_BLURAY, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 21, Integer.MAX_VALUE, "Stereo"),

    WV_DH_MPEG4P2_NONE("sessiondh1-mpeg4p2-none", "sessiondh1-mpeg4p2-asf", DRMType.SESSION_DH1, ProfileType.VIDEO, AudioChannels.NONE, 30, Integer.MAX_VALUE, null),
    WV_DH_NONE_OGG("sessiondh1-none-ogg.2", "sessiondh1-oggvorbis-2-asf", DRMType.SESSION_DH1, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 31, Integer.MAX_VALUE, "Stereo"),

    /**
     * A text profile is not video, so its 2.7 name is registered in the audio map and in the
     * channel map, under ID 32 with NONE.
     */
    DFXP_SIMPLEDSH("simplesdh", "simplesdh", DRMType.NONE, ProfileType.TEXT, AudioChannels.NONE, 32, Integer.MAX_VALUE, null),

    PLAYREADY_H264_HEAAC2("playready-h264-heaac.2", "playready-h264bpl30-heaac-2-m2ts", DRMType.PLAYREADY, ProfileType.MUXED, AudioChannels.CHANNEL_2, 40, 2370, "Stereo"),
    PLAYREADY_H264_PIFF(null, "playready-h264-piff", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 50, Integer.MAX_VALUE, null),
    HEAAC_2_PIFF(null, "heaac-2-piff", DRMType.NONE, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 51, Integer.MAX_VALUE, "Stereo"),
    DDPLUS_51_PIFF(null, "ddplus-5.1-piff", DRMType.NONE, ProfileType.AUDIO, AudioChannels.CHANNEL_5_1, 52, Integer.MAX_VALUE, "Dolby Digital Plus"),

    WII_OGG(null, "playready-oggvorbis-2-piff", DRMType.PLAYREADY, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 61, Integer.MAX_VALUE, "Stereo"),

    PROF_TYPE42("playready-h264mpl30-heaac.2", "playready-h264mpl30-heaac-2-m2ts", DRMType.PLAYREADY, ProfileType.MUXED, AudioChannels.CHANNEL_2, 42, Integer.MAX_VALUE, "Stereo"),
    PROF_TYPE43("playready-h264mpl31-heaac.2", "playready-h264mpl31-heaac-2-m2ts", DRMType.PLAYREADY, ProfileType.MUXED, AudioChannels.CHANNEL_2, 43, Integer.MAX_VALUE, "Stereo"),
    PROF_TYPE46("playready-h264mpl30-dd-5.1-v2", "playready-h264mpl30-dd-5.1-m2ts", DRMType.PLAYREADY, ProfileType.MUXED, AudioChannels.CHANNEL_5_1, 46, Integer.MAX_VALUE, "Dolby Digital Plus"),
    PROF_TYPE47("playready-h264mpl31-dd-5.1-v2", "playready-h264mpl31-dd-5.1-m2ts", DRMType.PLAYREADY, ProfileType.MUXED, AudioChannels.CHANNEL_5_1, 47, Integer.MAX_VALUE, "Dolby Digital Plus"),

    PROF_TYPE53(null, "heaac-2-dash", DRMType.NONE, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 53, Integer.MAX_VALUE, "Stereo"),
    PROF_TYPE54(null, "ddplus-5.1-dash", DRMType.NONE, ProfileType.AUDIO, AudioChannels.CHANNEL_5_1, 54, Integer.MAX_VALUE, "Dolby Digital Plus"),
    PROF_TYPE55(null, "playready-heaac-2-piff", DRMType.PLAYREADY, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 55, Integer.MAX_VALUE, "Stereo"),
    PROF_TYPE56(null, "playready-heaac-2-dash", DRMType.PLAYREADY, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 56, Integer.MAX_VALUE, "Stereo"),

    PROF_TYPE60(null, "playready-mpeg4p2-piff", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 60, Integer.MAX_VALUE, null),

    PROF_TYPE62(null, "playready-mpeg4p2_3ds-piff", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 62, Integer.MAX_VALUE, null),
    PROF_TYPE63(null, "nxadpcm-1-piff", DRMType.NONE, ProfileType.AUDIO, AudioChannels.CHANNEL_MONO, 63, Integer.MAX_VALUE, "Mono"),
    PROF_TYPE64(null, "playready-oggvorbis-2-dash", DRMType.PLAYREADY, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 64, Integer.MAX_VALUE, "Stereo"),

    PROF_TYPE65(null, "playready-h264mpl30-m2ts", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 65, Integer.MAX_VALUE, null),
    PROF_TYPE66(null, "playready-h264mpl31-m2ts", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 66, Integer.MAX_VALUE, null),
    PROF_TYPE67(null, "playready-h264mpl40-m2ts", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 67, Integer.MAX_VALUE, null),

    PROF_TYPE68(null, "heaac-2-elem", DRMType.NONE, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 68, Integer.MAX_VALUE, "Stereo"),
    PROF_TYPE69(null, "dd-5.1-elem", DRMType.NONE, ProfileType.AUDIO, AudioChannels.CHANNEL_5_1, 69, Integer.MAX_VALUE, "Dolby Digital Plus"),
    PROF_TYPE71(null, "dd-5.1-m2ts", DRMType.NONE, ProfileType.AUDIO, AudioChannels.CHANNEL_5_1, 71, Integer.MAX_VALUE, "Dolby Digital Plus"),

    PROF_TYPE201(null, "playready-h264bpl30-piff", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 201, Integer.MAX_VALUE, null),
    PROF_TYPE202(null, "playready-h264mpl30-piff", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 202, Integer.MAX_VALUE, null),
    PROF_TYPE203(null, "playready-h264mpl31-piff", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 203, Integer.MAX_VALUE, null),
    PROF_TYPE204(null, "playready-h264mpl40-piff", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 204, Integer.MAX_VALUE, null),

    PROF_TYPE211(null, "playready-h264bpl30-dash", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 211, Integer.MAX_VALUE, null),
    PROF_TYPE212(null, "playready-h264mpl30-dash", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 212, Integer.MAX_VALUE, null),
    PROF_TYPE213(null, "playready-h264mpl31-dash", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 213, Integer.MAX_VALUE, null),
    PROF_TYPE214(null, "playready-h264mpl40-dash", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 214, Integer.MAX_VALUE, null),

    PROF_TYPE300("playready-h264shpl31-dash", "playready-h264shpl31-dash", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 300, Integer.MAX_VALUE, null),
    PROF_TYPE301("playready-h264shpl40-dash", "playready-h264shpl40-dash", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 301, Integer.MAX_VALUE, null),

    PROF_TYPE3210(null, "nodrm-h264bpl13-dash", DRMType.NONE, ProfileType.VIDEO, AudioChannels.NONE, 3210, Integer.MAX_VALUE, null),

    PROF_TYPE72(null, "playready-h264mpl13-m2ts", DRMType.PLAYREADY, ProfileType.VIDEO, AudioChannels.NONE, 72, Integer.MAX_VALUE, null),

    PROF_TYPE1005(null, "merchstill240", DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 1005, Integer.MAX_VALUE, null),
    PROF_TYPE1006(null, "merchstill180", DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 1006, Integer.MAX_VALUE, null),

    PROF_TYPE2212(null, "none-h264mpl30-dash", DRMType.NONE, ProfileType.VIDEO, AudioChannels.NONE, 2212, Integer.MAX_VALUE, null),
    PROF_TYPE2213(null, "none-h264mpl31-dash", DRMType.NONE, ProfileType.VIDEO, AudioChannels.NONE, 2213, Integer.MAX_VALUE, null),
    PROF_TYPE2214(null, "none-h264mpl40-dash", DRMType.NONE, ProfileType.VIDEO, AudioChannels.NONE, 2214, Integer.MAX_VALUE, null),

    /**
     * UNKNOWN profiles pass the constructor with or without channels, since only VIDEO, TEXT and
     * AUDIO are checked. A 2.7 name would put them in the audio maps.
     */
    PROF_TYPE5("none-wmv3-wma.2", null, DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.CHANNEL_2, 5, Integer.MAX_VALUE, "Stereo"),
    PROF_TYPE7("none-vc1ap-none", null, DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 7, Integer.MAX_VALUE, null),
    PROF_TYPE8("none-none-wma.2", null, DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.CHANNEL_2, 8, Integer.MAX_VALUE, "Stereo"),
    PROF_TYPE9("none-vc1ap-wma.2", null, DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.CHANNEL_2, 9, Integer.MAX_VALUE, "Stereo"),

    PROF_TYPE44("playready-h264mpl30-dd-5.1", null, DRMType.PLAYREADY, ProfileType.MUXED, AudioChannels.CHANNEL_5_1, 44, Integer.MAX_VALUE, "Dolby Digital Plus"),
    PROF_TYPE45("playready-h264mpl31-dd-5.1", null, DRMType.PLAYREADY, ProfileType.MUXED, AudioChannels.CHANNEL_5_1, 45, Integer.MAX_VALUE, "Dolby Digital Plus"),

    PROF_TYPE70(null, "heaac-2-m2ts", DRMType.NONE, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 70, Integer.MAX_VALUE, "Stereo"),

    PROF_TYPE241("BIF240", null, DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 241, Integer.MAX_VALUE, null),
    PROF_TYPE242("ZIP240", null, DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 242, Integer.MAX_VALUE, null),

    PROF_TYPE321("BIF320", null, DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 321, Integer.MAX_VALUE, null),
    PROF_TYPE322("ZIP320", null, DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 322, Integer.MAX_VALUE, null),

    PROF_TYPE641("BIF640", null, DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 641, Integer.MAX_VALUE, null),
    PROF_TYPE642("ZIP640", null, DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 642, Integer.MAX_VALUE, null),

    PROF_TYPE1001(null, "merchstill1080", DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 1001, Integer.MAX_VALUE, null),
    PROF_TYPE1002(null, "merchstill720", DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 1002, Integer.MAX_VALUE, null),
    PROF_TYPE1003(null, "merchstill480", DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 1003, Integer.MAX_VALUE, null),
    PROF_TYPE1004(null, "merchstill350", DRMType.NONE, ProfileType.UNKNOWN, AudioChannels.NONE, 1004, Integer.MAX_VALUE, null),


    // SUBS's!
    PROF_TYPE33("dfxp-ls-sdh", "dfxp-ls-sdh", DRMType.NONE, ProfileType.TEXT, AudioChannels.NONE, 33, Integer.MAX_VALUE, null),
    PROF_TYPE34("dfxp-ls-cc", "dfxp-ls-cc", DRMType.NONE, ProfileType.TEXT, AudioChannels.NONE, 34, Integer.MAX_VALUE, null),

    // Special audio Profile for iPad  playback:

    IPAD_64K("playready-none-heaac.2", "playready-heaac-2-id3raw", DRMType.PLAYREADY, ProfileType.AUDIO, AudioChannels.CHANNEL_2, 41, Integer.MAX_VALUE, "Stereo");

    /**
     * Sized to the number of constants. These maps are filled only by the static block below,
     * because an enum constructor may not refer to these non-constant static fields.
     */
    private static final Map<String, ContentProfile> nccp26AndBelowContentProfiles = new HashMap<String, ContentProfile>(ContentProfile.values().length);
    private static final Map<String, ContentProfile> nccp27AndAboveVideoProfiles = new HashMap<String, ContentProfile>(ContentProfile.values().length);
    private static final Map<String, ContentProfile> nccp27AndAboveAudioProfiles = new HashMap<String, ContentProfile>(ContentProfile.values().length);
    private static final Map<String, ContentProfile> nccp27AndAboveAudioChannelProfiles = new HashMap<String, ContentProfile>(ContentProfile.values().length);

    static {
        // Runs after every constant has been built. A later profile with the same name, or the
        // same ID and channel key, replaces the earlier one in these maps, so names and keys must
        // stay unique per map.
        for (ContentProfile profile : ContentProfile.values()) {
            if (profile.supportedIn26OrBelow()) {
                nccp26AndBelowContentProfiles.put(profile.get26AndBelowProfileName(), profile);
            }
            if (profile.supportedIn27OrAbove()) {
                if (profile.isVideo()) {
                    nccp27AndAboveVideoProfiles.put(profile.get27AndAboveProfileName(), profile);
                } else { // every profile that isn't video-only
                    nccp27AndAboveAudioProfiles.put(profile.get27AndAboveProfileName(), profile);
                    // DDPLUS_51_PIFF is stored under ID 52 with CHANNEL_5_1, so fromProfileId(52,
                    // CHANNEL_5_1) returns it.
                    String key = getAudioChannelKey(profile.getStreamProfileId(), profile.getChannels());
                    nccp27AndAboveAudioChannelProfiles.put(key, profile);
                }
            }

        }
    }

    private final String nccp26AndBelowProfileName;
    private final String nccp27AndAboveProfileName;
    private final ProfileType type;
    private final AudioChannels channels;
    private final DRMType drmType;
    private final String channelDescription;
    private final int dbStreamProfileID;
    private final int minHDBitRate;


    public String getChannelDescription() {
        return channelDescription;
    }

    /**
     * @param nccp26AndBelowProfileName
     *                       The name of the overall content profile as used in NCCP 2.6 and below
     * @param nccp27AndAboveProfileName
     *                       The name of the overall content profile as used in NCCP 2.7 and above
     * @param drmType        The DRM scheme used by the stream
     * @param type           The basic type of media data in the profile
     * @param channels       If only one of the phases has channels, put the channel info in here, none if neither has channels.
     * @param dbStreamProfileID streamProfileID in db
     * @param minHDBitRate   minimum bit rate (in kb/sec) required for HD status
     * @param channelDescription human readable description of the audio channels, or null
     */
    private ContentProfile(String nccp26AndBelowProfileName, String nccp27AndAboveProfileName,
                           DRMType drmType,
                           ProfileType type,
                           AudioChannels channels,
                           int dbStreamProfileID,
                           int minHDBitRate, String channelDescription) {
        // A constant breaking these rules throws while the enum is being initialized, so the whole
        // class fails to load, not just that profile. MUXED and UNKNOWN may take any channels.
        if (type == ProfileType.VIDEO && channels != AudioChannels.NONE) {
            throw new IllegalArgumentException("Video profiles can't  have audio channels");
        }
        if (type == ProfileType.TEXT && channels != AudioChannels.NONE) {
            throw new IllegalArgumentException("Text profiles can't  have audio channels");
        }
        if (type == ProfileType.AUDIO && channels == AudioChannels.NONE) {
            throw new IllegalArgumentException("Audio profiles must have audio channels");
        }


        this.nccp26AndBelowProfileName = nccp26AndBelowProfileName;
        this.nccp27AndAboveProfileName = nccp27AndAboveProfileName;
        this.drmType = drmType;
        this.type = type;
        this.dbStreamProfileID = dbStreamProfileID;
        this.minHDBitRate = minHDBitRate;
        this.channels = channels;
        this.channelDescription = channelDescription;
    }

    /**
     * @return a value indicating the audio channels on this stream.  If the stream has no channels, then
     * {@link com.netflix.content.AudioChannels#NONE} is returned.
     */
    public AudioChannels getChannels() {
        return channels;
    }

    /**
     *
     * @return the {@link com.netflix.content.ProfileType} to which this stream profile belongs.
     */
    public ProfileType getProfileType() {
        return type;
    }

    /**
     * @return true if this is an audio only profile, false otherwise
     */
    public boolean isAudio() {
        return type == ProfileType.AUDIO;
    }

    /**
     * @return true if this is a video only profile, false otherwise
     */
    public boolean isVideo() {
        return type == ProfileType.VIDEO;
    }

    /**
     * @return true if this is a muxed video profile (e.g. audio and video are in the same file)
     */
    public boolean isMuxed() {
        return type == ProfileType.MUXED;
    }

    
    public boolean isTimedText() {
        return type == ProfileType.TEXT;
    }


    /**
     * @return The name of the overall content profile as of NCCP 2.6 and before.
     */
    public String get26AndBelowProfileName() {
        return nccp26AndBelowProfileName;
    }

    /**
     * @return The name of the overall content profile as as of NCCP 2.7 and after
     */
    public String get27AndAboveProfileName() {
        return nccp27AndAboveProfileName;
    }

    public DRMType getDrmType() {
        return drmType;
    }

    @Override
    public int getStreamProfileId(){
        return this.dbStreamProfileID;
    }

    /**
     * @return true if this profile has a name for NCCP 2.6 or below, false otherwise
     */
    public boolean supportedIn26OrBelow() {
        return nccp26AndBelowProfileName != null;
    }

    /**
     * @return true if this profile has a name for NCCP 2.7 or above, false otherwise
     */
    public boolean supportedIn27OrAbove() {
        return nccp27AndAboveProfileName != null;
    }

    /**
     *
     * @param bitrate a bitrate for which we want to know if it is a HD or SD, in kb/sec.
     *
     * @return does the bitrate given indicate HD or SD.
     */
    public boolean isBitRateHD(int bitrate) {
        // The threshold is inclusive: with minHDBitRate 2400, 2400 kb/sec is HD and 2399 is SD.
        return bitrate >= minHDBitRate;
    }

    @Override
    public  String getProfileTypeForCounter(){
        // TEXT and UNKNOWN profiles fall through and are counted as "muxed".
        if(this.isAudio()){
            return "audio";
        }else if (this.isVideo()){
            return "video";
        }
        return "muxed";
    }

    @Override
    public String getProfileNameForCounter() {
        // Prefers the 2.7 name and falls back to the 2.6 name. Every constant here has at least
        // one of the two, so this never returns null for them.
        return this.supportedIn27OrAbove()? this.nccp27AndAboveProfileName : this.nccp26AndBelowProfileName;
    }

    /**
     * 
     * @param profileName profile name as used in NCCP 2.6 and below
     * @return  the content profile matching the nccp 2.6-and-below profile name
     */
    public static ContentProfile fromProfileName(String profileName) {
        // Only profiles with a 2.6 name are in this map. An unknown or null name yields null.
        return nccp26AndBelowContentProfiles.get(profileName);
    }
    
    /**
     * 
     * @param videoProfile profile name as used form video stream in Post nccp 2.7
     * @return content profile for the given profile name.
     */
    public static ContentProfile fromVideoProfileName(String videoProfile){
        // Holds only VIDEO profiles with a 2.7 name. Muxed, audio and text names give null here.
        return nccp27AndAboveVideoProfiles.get(videoProfile);
    }

    /**
     * 
     * @param audioProfile profile name as used for audio stream in Post nccp 2.7
     * @return content profile for given audioProfile name
     */
    public static ContentProfile fromAudioProfileName(String audioProfile){
        // This map holds every non-video 2.7 profile, including muxed, text and UNKNOWN ones.
        return nccp27AndAboveAudioProfiles.get(audioProfile);
    }
    
    /**
     * 
     * @param streamProfileId stream profile ID
     * @return content profile for given streamProfile ID, or null if none matches
     */
    public static ContentProfile fromProfileID(Integer streamProfileId){
        // A linear scan in declaration order that returns the first match, whereas the maps keep
        // the last one put. A null ID throws NullPointerException when unboxed, and an unknown ID
        // returns null.
        ContentProfile contentProfile = null;
        for(ContentProfile cp : ContentProfile.values()){
            if(cp.getStreamProfileId() == streamProfileId.intValue()){
                contentProfile = cp;
                break;
            }
        }
        
        return contentProfile;
    }
    
    /**
     * 
     * @param audioStreamProfileId audio stream profile id
     * @param channel audio channels
     * @return content profile for given steam profile id and audio channels 
     */
    public static ContentProfile fromProfileId(Integer audioStreamProfileId, AudioChannels channel) {
        // Only non-video profiles with a 2.7 name are found. A matching ID with the wrong
        // channels, for example 52 with CHANNEL_2, returns null. A null ID or channel throws
        // NullPointerException.
        String key = getAudioChannelKey(audioStreamProfileId, channel);
        return nccp27AndAboveAudioChannelProfiles.get(key);
    }
    
    /**
     * 
     * @param audioStreamProfileId streamProfile id
     * @param channel audio channels
     * @return key used to map to audio profiles
     */
    private static String getAudioChannelKey(Integer audioStreamProfileId, AudioChannels channel) {
        // The key is the ID digits, then '%', then the channel's name(). The static block and
        // fromProfileId both build keys here, so the stored and looked-up keys always agree.
        return audioStreamProfileId.toString() + '%' + channel.name();
    }

    /**
     * @return the minimum bit rate required to be HD
     */
    public int getMinHDBitRate() {
        return minHDBitRate;
    }
    
    
    
    public static void main(String args[]){
        // Prints each constant's toString(), which with no override here is its constant name.
        for(ContentProfile cp : ContentProfile.values()){
            System.out.println(cp);
        }
    }
}
