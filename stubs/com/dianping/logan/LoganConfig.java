/*
 * Stand-in for Logan's settings (Meituan-Dianping's Logan, not on Maven Central): where the day files are written
 * and how large one may grow. The key and IV are kept; the Logan stand-in writes plain text.
 */
package com.dianping.logan;

public class LoganConfig {
    final String cachePath;
    final String path;
    final byte[] encryptKey16;
    final byte[] encryptIv16;
    final long maxFileBytes;

    private LoganConfig(Builder b) {
        cachePath = b.cachePath;
        path = b.path;
        encryptKey16 = b.encryptKey16;
        encryptIv16 = b.encryptIv16;
        maxFileBytes = b.maxFileMb * 1024L * 1024L;
    }

    public static final class Builder {
        private String cachePath;
        private String path;
        private byte[] encryptKey16;
        private byte[] encryptIv16;
        private int maxFileMb = 10;

        public Builder setCachePath(String cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setEncryptKey16(byte[] key) {
            this.encryptKey16 = key;
            return this;
        }

        public Builder setEncryptIV16(byte[] iv) {
            this.encryptIv16 = iv;
            return this;
        }

        /** The largest size of one day's file, in MB. */
        public Builder setMaxFile(int maxFileMb) {
            this.maxFileMb = maxFileMb;
            return this;
        }

        public LoganConfig build() {
            return new LoganConfig(this);
        }
    }
}
