// Stand-in for the DorvaDor ads SDK, which no registry here serves (see README.md).
package com.dorvador.sdk.mediation;

import android.content.Context;
import android.view.View;

/** A banner: a plain view of the creative, counted when first attached and clicked on tap. */
public class MediationBannerAd extends MediationAd {
    private final View view;

    MediationBannerAd(Context context, Placement placement, AdEventsListener events) {
        super(placement, events);
        view = placement.creative(context);
        view.setOnClickListener(v -> reportClick());
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                reportImpression();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View getView() {
        return view;
    }
}
