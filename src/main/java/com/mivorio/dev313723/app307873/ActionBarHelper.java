package com.mivorio.dev313723.app307873;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/** Action-bar colour, title and the common options-menu items of the screens. */
final class ActionBarHelper {
   private ActionBarHelper() {
   }

   /** The theme's dark primary colour (colorPrimaryDark), or the platform's dark background colour. */
   static int getThemeColor(Context context) {
      TypedValue value = new TypedValue();
      if (context.getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, value, true)
            && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
         return value.data;
      }
      return context.getResources().getColor(android.R.color.background_dark);
   }

   /** Shows (or hides) the home button as an "up" affordance. */
   static void setHomeButtonEnabled(ActionBar actionBar, boolean enabled) {
      actionBar.setHomeButtonEnabled(enabled);
      actionBar.setDisplayHomeAsUpEnabled(enabled);
   }

   static void setBackgroundColor(ActionBar actionBar, int color) {
      actionBar.setBackgroundDrawable(new ColorDrawable(color));
   }

   /**
    * The title shared when nothing is playing: the app name. The theme colour the screens pass
    * has no part in a plain-text title.
    */
   static String getDefaultTitle(Context context, int themeColor) {
      return context.getString(R.string.app_name);
   }

   /** Handles the items of default_options_menu: About opens dialog 0. */
   static boolean handleOptionsItem(Activity activity, MenuItem item) {
      if (item.getItemId() == R.id.about) {
         activity.showDialog(0);
         return true;
      }
      return false;
   }
}
