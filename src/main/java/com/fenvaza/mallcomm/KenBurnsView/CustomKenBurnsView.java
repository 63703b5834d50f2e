/*
 * Inflates custom_kenburns_view into this FrameLayout and gives its KenBurnsView a
 * RandomTransitionGenerator, so the wrapped image pans and zooms between random crops. Setup runs
 * once, from the two-argument constructor used when the view is inflated from XML.
 */
package com.fenvaza.mallcomm.KenBurnsView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.RandomTransitionGenerator;
import com.fenvaza.mallcomm.oneview.R;

public class CustomKenBurnsView extends FrameLayout {
   private KenBurnsView kenBurnsView;

   public CustomKenBurnsView(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
      init(context, attributeSet);
   }

   private void init(Context context, AttributeSet attributeSet) {
      ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_kenburns_view, this, true);
      this.kenBurnsView = findViewById(R.id.kbv);
      AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
      // Each random transition lasts 8000 ms and eases in at the start and out at the end.
      this.kenBurnsView.setTransitionGenerator(new RandomTransitionGenerator(8000, accelerateDecelerateInterpolator));
   }
}
