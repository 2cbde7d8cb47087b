package com.mivorio.dev313723.app307873;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {

    /**
     * Strings are resolved from the caller's context, while the views and the builder use the
     * themed wrapper so the dialog takes the AboutDialog style.
     */
    static AlertDialog create(Context context) {
        final String title = context.getString(R.string.about_dialog_title,
                context.getString(R.string.app_name));

        final String website = MivorioLinkListener.URL;
        // Both anchors point at MivorioLinkListener.URL, and Html.fromHtml turns them into
        // clickable spans below.
        final String developer =
                "<b><a href=\"" + website + "\">Sample Developer</a></b>";
        final String mivorio =
                "<b><a href=\"" + website + "\">Andromo</a></b>";
        final String buildVersion = "4.0.9/299";

        final Context lightContext =
                new ContextThemeWrapper(context, R.style.AboutDialog);

        final View view = View.inflate(lightContext, R.layout.about_dialog, null);

        TextView tv = (TextView) view.findViewById(R.id.app_version);
        if (tv != null) {
            tv.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getVersionName(context))));
        }

        tv = (TextView) view.findViewById(R.id.app_developer);
        if (tv != null) {
            // LinkMovementMethod is what lets a tap on an anchor span open its link; without it
            // the link text only renders.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, developer)));
            tv.setVisibility(View.VISIBLE);
        }

        tv = (TextView) view.findViewById(R.id.build_version);
        if (tv != null) {
            tv.setText(context.getString(R.string.about_dialog_build_version, buildVersion));
        }

        tv = (TextView) view.findViewById(R.id.copyright);
        if (tv != null) {
            tv.setText(context.getString(R.string.about_dialog_copyright, "2014"));
        }

        final MivorioLinkListener linkListener = new MivorioLinkListener(context);

        View cv = view.findViewById(R.id.about_separator);
        if (cv != null) {
            cv.setVisibility(View.GONE);
        }

        tv = (TextView) view.findViewById(R.id.about_mivorio);
        if (tv != null) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(Html.fromHtml(context.getString(R.string.about_dialog_mivorio_blurb, mivorio)));
        }

        cv = view.findViewById(R.id.mivorio_logo);
        if (cv != null) {
            cv.setOnClickListener(linkListener);
        }

        cv = view.findViewById(R.id.mivorio_banner);
        if (cv != null) {
            cv.setOnClickListener(linkListener);
        }

        Analytics.isEnabled();

        cv = view.findViewById(R.id.analytics_notice);
        if (cv != null) {
            cv.setVisibility(View.GONE);
        }

        // Passing null as the OK listener leaves the button with its default behavior of closing
        // the dialog.
        return new AlertDialog.Builder(lightContext)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Returns the installed versionName of this app's own package, or the empty starting value
     * when the lookup throws NameNotFoundException.
     */
    private static String getVersionName(Context context) {
        final PackageManager pm = context.getPackageManager();
        String pn = context.getPackageName();
        String v = "";
        try {
            final PackageInfo pi = pm.getPackageInfo(pn, PackageManager.GET_META_DATA);
            v = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }
}
