/*
 * Works out how much an image should be shrunk when it is decoded and drawn. It yields a target
 * size from the view with per-dimension fallbacks, an integer sample size for decoding, and a
 * float scale for drawing. Both sample-size methods respect maxBitmapSize, which the static
 * initializer fills once from the GL maximum texture size, never below 2048 per side.
 * computeImageSampleSize picks a scale by view scale type and clamps it to at least 1. It then
 * hands the scale to considerMaxTextureSize so the decoded bitmap also fits that cap.
 */
package com.nostra13.universalimageloader.utils;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class ImageSizeUtils {

    /**
     * Lower bound for the size cap: if the GL query reports less than 2048, 2048 is used instead.
     */
    private static final int DEFAULT_MAX_BITMAP_DIMENSION = 2048;

    /**
     * Square cap, written only by the static initializer and read by both sample-size methods.
     */
    private static ImageSize maxBitmapSize;

    static {
        int maxTextureSize;
        // GLES10.glGetIntegerv writes its result into an array, so a one-element buffer is needed.
        int[] maxTextureSizeArray = new int[1];
        // Read once, when the class loads; the result caps both width and height in maxBitmapSize.
        android.opengl.GLES10.glGetIntegerv(android.opengl.GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSizeArray, 0);
        maxTextureSize = maxTextureSizeArray[0];
        maxTextureSize = Math.max(maxTextureSize, DEFAULT_MAX_BITMAP_DIMENSION);
        maxBitmapSize = new ImageSize(maxTextureSize, maxTextureSize);
    }

    private ImageSizeUtils() {
    }

    /**
     * Falls back per dimension: a width or height of zero or less is replaced by the matching
     * value from defaulMaxImageSize.
     */
    public static ImageSize defineTargetSizeForView(ImageAware imageAware, ImageSize defaulMaxImageSize) {
        int width = imageAware.getWidth();
        if (width <= 0) {
            width = defaulMaxImageSize.getWidth();
        }

        int height = imageAware.getHeight();
        if (height <= 0) {
            height = defaulMaxImageSize.getHeight();
        }

        return new ImageSize(width, height);
    }

    /**
     * Returns an integer sample size of at least 1. FIT_INSIDE keeps doubling while either
     * half-dimension exceeds the target, CROP only while both do. Example: 4000x3000 into 500x500
     * with powerOf2Scale gives 4 for both types.
     */
    public static int computeImageSampleSize(ImageSize imageSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOf2Scale) {
        int scale = 1;
        int imageWidth = imageSize.getWidth();
        int imageHeight = imageSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        switch (viewScaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    // Halving first lets the loop stop one step before the decoded size would drop
                    // to the target or below. Example: 4000x3000 into 500x500 halves to 2000x1500,
                    // and the scale goes 1, 2, 4. At 4 neither 500 nor 375 exceeds 500, so the
                    // loop stops.
                    int halfWidth = imageWidth / 2;
                    int halfHeight = imageHeight / 2;
                    // OR keeps doubling while either half exceeds the target. Once the loop has
                    // doubled, at least one decoded side therefore stays above the target.
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    // Integer division, so a zero target dimension throws ArithmeticException.
                    scale = Math.max(imageWidth / targetWidth, imageHeight / targetHeight);
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    int halfWidth = imageWidth / 2;
                    int halfHeight = imageHeight / 2;
                    // AND stops as soon as either half fits. Once the loop has doubled, both
                    // decoded sides therefore stay above the target, so the cropped image still
                    // covers it.
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    // The smaller ratio keeps both sides at or above the target. Example:
                    // 4000x3000 into 500x500 gives min(8, 6) = 6.
                    scale = Math.min(imageWidth / targetWidth, imageHeight / targetHeight);
                }
                break;
            // Any other scale type keeps scale at 1 before the clamp and the texture check.
            default:
                break;
        }

        // Integer division gives 0 when the image is smaller than the target.
        if (scale < 1) {
            scale = 1;
        }
        // The scale is then raised until the decoded size fits within maxBitmapSize.
        scale = considerMaxTextureSize(imageWidth, imageHeight, scale, powerOf2Scale);

        return scale;
    }

    /**
     * Doubling keeps a power of two a power of two. Otherwise the sample size grows by one per
     * step.
     */
    private static int considerMaxTextureSize(int width, int height, int sampleSize, boolean powerOf2Scale) {
        // Precondition: sampleSize is at least 1, as the clamp in computeImageSampleSize ensures;
        // 0 would divide by zero below.
        int maxWidth = maxBitmapSize.getWidth();
        int maxHeight = maxBitmapSize.getHeight();
        // Example: width 10000, cap 2048, start 2. With powerOf2Scale, 5000 and 2500 are too wide,
        // so the result is 8 (1250). Without it the steps are 3 (3333), 4 (2500) and 5, where 2000
        // fits, so the result is 5.
        while ((width / sampleSize) > maxWidth || (height / sampleSize) > maxHeight) {
            if (powerOf2Scale) {
                sampleSize *= 2;
            } else {
                sampleSize += 1;
            }
        }
        return sampleSize;
    }

    /**
     * This is the smallest whole divisor that fits both sides within maxBitmapSize. For example,
     * 5000x1000 with a 2048 cap gives ceil(2.44) = 3.
     */
    public static int computeMinImageSampleSize(ImageSize imageSize) {
        int imageWidth = imageSize.getWidth();
        int imageHeight = imageSize.getHeight();
        int maxWidth = maxBitmapSize.getWidth();
        int maxHeight = maxBitmapSize.getHeight();

        // Float division before ceil rounds partial ratios up. A zero width and height give 0,
        // which is returned as is.
        int widthScale = (int) Math.ceil((float) imageWidth / maxWidth);
        int heightScale = (int) Math.ceil((float) imageHeight / maxHeight);
        return Math.max(widthScale, heightScale);
    }

    /**
     * FIT_INSIDE fits the side with the larger ratio and CROP the side with the smaller one.
     * Example: 1000x500 into 200x200 FIT_INSIDE gives 200x100 and a scale of 0.2.
     */
    public static float computeImageScale(ImageSize imageSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOf2Scale) {
        int imageWidth = imageSize.getWidth();
        int imageHeight = imageSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        int destWidth;
        int destHeight;

        // Float division: a zero target dimension yields an infinite or NaN ratio here instead of
        // throwing.
        float widthScale = (float) imageWidth / targetWidth;
        float heightScale = (float) imageHeight / targetHeight;

        if ((viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale)
                || (viewScaleType == ViewScaleType.CROP && widthScale < heightScale)) {
            destWidth = targetWidth;
            destHeight = (int) (imageHeight / widthScale);
        } else {
            // Under CROP the 1000x500 into 200x200 example takes this branch, because the height
            // ratio 2.5 is smaller. It gives 400x200 and a scale of 0.4.
            destWidth = (int) (imageWidth / heightScale);
            destHeight = targetHeight;
        }
        float scale = 1;
        // Without powerOf2Scale the image is only ever shrunk. With it, any change in both
        // dimensions applies, including enlarging.
        if ((!powerOf2Scale && destWidth < imageWidth && destHeight < imageHeight) || (powerOf2Scale && destWidth != imageWidth && destHeight != imageHeight)) {
            // The width ratio stands for both sides, since the destination keeps the image aspect
            // ratio up to truncation.
            scale = (float) destWidth / imageWidth;
        }

        return scale;
    }
}
