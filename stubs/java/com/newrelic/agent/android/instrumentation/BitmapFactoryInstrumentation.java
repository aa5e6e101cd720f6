// Stand-in for New Relic's BitmapFactoryInstrumentation: the plain BitmapFactory call.
package com.newrelic.agent.android.instrumentation;

import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapFactoryInstrumentation {

    public static Bitmap decodeStream(InputStream stream) {
        return BitmapFactory.decodeStream(stream);
    }
}
