package com.mivorio.dev313723.app307873;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step (which does not repost itself) on the main thread at once and then every 500 ms,
 * from startBlinking() until stopBlinking(). Both calls may be repeated.
 */
final class ProgressTicker implements Runnable {
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable step;
   private boolean running;

   ProgressTicker(Runnable step) {
      this.step = step;
   }

   void startBlinking() {
      if (!running) {
         running = true;
         handler.post(this);
      }
   }

   void stopBlinking() {
      running = false;
      handler.removeCallbacks(this);
   }

   @Override
   public void run() {
      if (running) {
         step.run();
         handler.postDelayed(this, 500);
      }
   }
}
