package com.mivorio.dev313723.app307873;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** Opens the developer's web page (the About dialog's link) when the logo or banner is tapped. */
final class MivorioLinkListener implements View.OnClickListener {
   static final String URL = "http://developer.example/profile";

   private final Context context;

   MivorioLinkListener(Context context) {
      this.context = context;
   }

   @Override
   public void onClick(View view) {
      try {
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
      } catch (ActivityNotFoundException e) {
         // No browser on the device: the tap does nothing.
      }
   }
}
