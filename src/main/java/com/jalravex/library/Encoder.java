/*
 * Wraps a native MP3 encoder library that is loaded when the class initializes. Builder collects
 * sample rate, channel count, bitrate and quality, and build() passes them with mode and tag text
 * to the static native init. Because init, encode, flush and close are all static, callers invoke
 * them on the class; an Encoder instance holds no fields of its own.
 */
package com.jalravex.library;

public class Encoder {

    static {
        // Runs once, on first use of the class; if the library cannot be found, an
        // UnsatisfiedLinkError is thrown before any native method is reachable.
        System.loadLibrary("mp3encoder");
    }

    private Encoder(Builder builder) {
        init(builder.sampleRate, builder.channels, builder.bitrate, builder.mode, builder.quality,
                builder.title, builder.artist, builder.album, builder.year, builder.comment);
    }

    public static native void init(int inSampleRate, int numChannels, int bitrate, int mode, int quality,
                                   String title, String artist, String album, String year, String comment);

    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    public static native int flush(byte[] mp3buf);

    public static native void close();

    public static class Builder {
        private final int sampleRate;
        private final int channels;
        private final int bitrate;
        private final int quality;

        /**
         * Builder has no setters for mode or the tag strings, so every Encoder built passes mode 7
         * and null title, artist, album, year and comment to init.
         */
        private int mode = 7;
        private String title = null;
        private String artist = null;
        private String album = null;
        private String year = null;
        private String comment = null;


        public Builder(int sampleRate, int channels, int bitrate, int quality) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bitrate = bitrate;
            this.quality = quality;
        }

        public Encoder build() {
            return new Encoder(this);
        }
    }
}
