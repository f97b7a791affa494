package com.quaveren.sxvideoengine;

/**
 * A filter made by the engine from its JSON description. mNativeConfig is 0 when the JSON was
 * refused.
 */
public class SXFilter {
    long mNativeConfig;

    public SXFilter(String json) {
        mNativeConfig = SXVideo.initFilter(json);
    }

    /**
     * Direction of a swipe between two filters. Positions run from -1 to 1 across the frame: the
     * incoming filter moves from one edge to 0 while the current one moves from 0 to the other edge.
     */
    public enum SXFilterTransitDirection {
        kLeftToRight(0, 1), kRightToLeft(0, -1);

        /** 0: horizontal. */
        final int mOrientation;
        private final int mSign;

        SXFilterTransitDirection(int orientation, int sign) {
            mOrientation = orientation;
            mSign = sign;
        }

        /** Position of the incoming filter, e.g. kLeftToRight at 0.25 gives -0.75. */
        float getProgress(float progress) {
            return mSign * (progress - 1);
        }

        /** Position of the current filter, e.g. kLeftToRight at 0.25 gives 0.25. */
        float getProgressC(float progress) {
            return mSign * progress;
        }

        SXFilterTransitDirection getReplaceDir() {
            return this == kLeftToRight ? kRightToLeft : kLeftToRight;
        }
    }
}
