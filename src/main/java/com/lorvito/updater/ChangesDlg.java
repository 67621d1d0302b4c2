/*
 * Builds and shows a change-log dialog for an app version in one static call. The caller supplies
 * the layout, and the activity's visible window frame sets the size. The layout must provide the
 * version_name, change_text, close_dlg, view_devider1 and view_devider2 views, because each one is
 * used directly after lookup.
 */
package com.lorvito.updater;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lib.logger.Logger;

public class ChangesDlg {
	private static final String Tag = "ChangesDlg";

	public static void create_changes_dlg(Context cont, Activity act, int popup_layout, int color_theme, String app_ver_name, String app_change_log) {
		LayoutInflater inflater = (LayoutInflater) cont.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(popup_layout, null, false);
		Rect sizeRect = new Rect();
		act.getWindow().getDecorView().getWindowVisibleDisplayFrame(sizeRect);
		final Dialog dlg = new Dialog(cont,  android.R.style.Theme_Panel);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dlg.setContentView(convertView);
		int orientation = cont.getResources().getConfiguration().orientation;
		Logger.i(Tag, String.valueOf(orientation), false);
		// Same sizing as the update prompt: landscape (2) takes 70% by 50% of the frame width and
		// portrait (1) takes 90% by 90%. Other orientations keep the theme's size.
		if (orientation==2) {
			Logger.i(Tag, "landscape", false);
			dlg.getWindow().setLayout((int) (sizeRect.width() * 0.7f), (int) (sizeRect.width() * 0.5f));
		}
		else {
			if (orientation==1) {
				dlg.getWindow().setLayout((int) (sizeRect.width() * 0.9f), (int) (sizeRect.width() * 0.9f));
				Logger.i(Tag, "portrait", false);
			}
		}
		TextView tv_ver = (TextView) dlg.findViewById(R.id.version_name);
		tv_ver.setText(cont.getString(R.string.version_cap) + " " + app_ver_name);
		TextView tv = (TextView) dlg.findViewById(R.id.change_text);
		// Text containing "<a href" or "<br>" is parsed as HTML and given LinkMovementMethod so
		// its links can be tapped. Any other text stays plain and scrolls instead.
		if(app_change_log.contains("<a href") || app_change_log.contains("<br>")) {
			tv.setText(Html.fromHtml(app_change_log));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
		{
			tv.setText(app_change_log);
			tv.setMovementMethod(new ScrollingMovementMethod());
		}
		final Button bt = (Button) dlg.findViewById(R.id.close_dlg);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		final View v_devider1 = (View) dlg.findViewById(R.id.view_devider1);
		final View v_devider2 = (View) dlg.findViewById(R.id.view_devider2);
		// Theme 1 is the light style, with black text and grey dividers.
		if (color_theme==1) {
			tv_ver.setTextColor(Color.BLACK);
			bt.setTextColor(Color.BLACK);
			tv.setTextColor(Color.BLACK);
			v_devider1.setBackgroundColor(Color.rgb(150, 150, 150));
			v_devider2.setBackgroundColor(Color.rgb(150, 150, 150));
		}
		dlg.setCancelable(true);
		// Back dismisses the dialog, but touches outside it do not.
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}
}
