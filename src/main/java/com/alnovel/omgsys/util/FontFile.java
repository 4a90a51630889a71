/*
 * Maps each FontType constant to a font file bundled in the app's assets and loads it as a
 * Typeface.
 */
package com.alnovel.omgsys.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontFile {

    public enum FontType {
        Arial,
        ArialBold,
        AdobeArabicBold,
        BoutrosARTMedium,
        HacenTunisiaBold,
        AdobeArabicRegular,
        Verdanab;


    }

    /**
     * Picks the asset path for the given constant and loads it, so each constant needs a matching
     * file under the assets fonts folder.
     */
    public static Typeface typefaceFor(FontType type, Context context) {
        String typeString = "";
        switch (type) {
            case Arial:
                typeString = "fonts/Arial.ttf";
                break;
            case ArialBold:
                typeString = "fonts/Arial Bold.ttf";
                break;
            case AdobeArabicBold:
                typeString = "fonts/AdobeArabic-Bold.otf";
                break;
            case BoutrosARTMedium:
                typeString = "fonts/BoutrosART-Medium.otf";
                break;
            case HacenTunisiaBold:
                typeString = "fonts/Hacen_Tunisia_Bold.ttf";
                break;

            case AdobeArabicRegular:
                typeString = "fonts/AdobeArabic-Regular.otf";
                break;

            case Verdanab:
                typeString = "fonts/verdanab.ttf";
                break;
        }
        // Reads the asset on every call and keeps no cache, so callers that reuse a face should
        // hold on to the returned Typeface.
        Typeface face = Typeface.createFromAsset(context.getAssets(), typeString);
        return face;
    }
}
