package com.mivorio.dev313723.app307873;

import android.widget.ListView;

/**
 * Restores a saved list position once the list has been laid out. Set before that, the position
 * is lost when the adapter reports a change first (the bound service hands back its playlist).
 */
final class ListPositionRunnable implements Runnable {
   private final ListView listView;
   private final int position;
   private final int top;

   ListPositionRunnable(ListView listView, int position, int top) {
      this.listView = listView;
      this.position = position;
      this.top = top;
   }

   @Override
   public void run() {
      listView.setSelectionFromTop(position, top);
   }
}
