// Stand-in for Google's AdWords conversion tracking SDK (not served by the registries here): writes each conversion to the Android log.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Log.i("AdWordsConversionReporter", "conversion " + conversionId + " " + label + " " + value + " repeatable=" + isRepeatable);
    }
}
