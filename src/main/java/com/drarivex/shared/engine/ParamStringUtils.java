/*
 * Builds image URLs with width and height query parameters, scaling sizes down on screens denser
 * than 2.0 and deriving the height from a named aspect ratio.
 */
package com.drarivex.shared.engine;

public class ParamStringUtils {

    /**
     * Densities above 2.0 are scaled to their 2.0 equivalent. For example, 300x300 at density 3.0
     * becomes round(300*2/3)=200 for each side, giving ?width=200&height=200.
     */
    public static String createParamUrl(String paramUrl, int width, int height) {
        float density = AppContextProvider.getContext().getResources().getDisplayMetrics().density;

        if (density > 2.0f) {
            width = Math.round(width * 2.0f / density);
            height = Math.round(height * 2.0f / density);
        }

        return paramUrl + "?width=" + width + "&height=" + height;
    }

    /**
     * At 16:9, width 320 gives height round(320*9/16)=180. Any other value, including null, gives
     * a square.
     */
    public static String createParamUrl(String paramUrl, int width, ImageRatio ratio) {
        if(ratio == ImageRatio.RATIO_16BY9) {
            return createParamUrl(paramUrl, width, calculateHeightRatio(width, 9, 16));
        }
        else if(ratio == ImageRatio.RATIO_9BY4) {
            return createParamUrl(paramUrl, width, calculateHeightRatio(width, 4, 9));
        }
        else {
            return createParamUrl(paramUrl, width, width);
        }
    }

    public static int calculateHeightRatio(int width, float ratioHeight, float ratioWidth) {
        return Math.round((width * ratioHeight) / ratioWidth);
    }

    public enum ImageRatio {
        RATIO_16BY9,
        RATIO_9BY4,
        RATIO_1TO1
    }

}
