/*
 * Lombok @Getter gives every field a getter, and the nested Builder is the only code here that
 * sets them. Several setters are aliases of one another: setPage and setPageId, setPosition and
 * position, and setAdType and format.
 */
package com.altario.util;

import lombok.Getter;

/**
 * Targeting of one ad request. Page 0 and position or tile -1 mean "not set"; the tile is the
 * placement of a screen's banner and the ordinal the time stamp that keeps repeated requests apart.
 */
@Getter
public class AdParams {
    private int page;
    private int position = -1;
    private int tile = -1;
    private long categoryId;
    private long ordinal;
    private int adType;
    private int displayMode;
    /**
     * Count, adType, displayMode and the ordinal stay at Java's default 0 unless set.
     */
    private int count;
    private boolean untargeted;

    public static class Builder {
        /**
         * The builder fills this one instance, and build() returns it without copying. Setters
         * called after build still change the returned object, and every build() call returns the
         * same object.
         */
        private final AdParams params = new AdParams();

        public Builder setPage(int page) {
            params.page = page;
            return this;
        }

        public Builder setPageId(int page) {
            params.page = page;
            return this;
        }

        public Builder setPosition(int position) {
            params.position = position;
            return this;
        }

        public Builder position(int position) {
            params.position = position;
            return this;
        }

        public Builder setPlacement(int tile) {
            params.tile = tile;
            return this;
        }

        public Builder setAdType(int adType) {
            params.adType = adType;
            return this;
        }

        public Builder format(int adType) {
            params.adType = adType;
            return this;
        }

        public Builder setDisplayMode(int displayMode) {
            params.displayMode = displayMode;
            return this;
        }

        public Builder setTimestamp(long ordinal) {
            params.ordinal = ordinal;
            return this;
        }

        public Builder count(int count) {
            params.count = count;
            return this;
        }

        public AdParams build() {
            return params;
        }
    }
}
