// Stand-in for the ad SDK's banner view, which no registry here serves. Ads are off (X.XADS is
// false); AppView only holds a reference and sets its visibility.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
    /**
     * A plain View that loads no ads, unlike the SDK's AdView, a ViewGroup that loads banners.
     */
    public AdView(Context context)
    {
        super(context);
    }
}
