/*
 * Shows brief messages to the user: custom toasts built from an app layout, and alert dialogs with
 * one button. Toasts use the activity from AppActivity.getInstance(), while dialogs use the
 * activity that is passed in. There is one static slot for long toasts and one for short toasts,
 * so a new toast cancels the previous one of the same kind.
 */
package com.solteren.estilynx.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solteren.estilynx.free.R;

public class MessageHelper
{
	static Toast shortToast = null;
	static Toast longToast = null;
	
	/**
	 * showLong only picks the slot and the placement. The time the toast stays up comes from
	 * duration alone.
	 */
	public static void showToast(String text, Boolean showLong, int duration)
	{
		LayoutInflater inflater = AppActivity.getInstance().getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, AppActivity.getInstance().findViewById(R.id.custom_toast_container));
		TextView txt = layout.findViewById(R.id.text);
		txt.setText(text);
		Toast toast;
		if(showLong)
		{
			if(longToast!=null) longToast.cancel();
			longToast = new Toast(AppActivity.getInstance());
			longToast.setDuration(duration);
			longToast.setView(layout);
			// Only long toasts are centred. Short ones keep the default position.
			longToast.setGravity(Gravity.CENTER, 0, 0);
			toast = longToast;
		}
		else
		{
			if(shortToast!=null) shortToast.cancel();
			shortToast = new Toast(AppActivity.getInstance());

			shortToast.setDuration(duration);
			shortToast.setView(layout);
			toast = shortToast;
		}		
		toast.show();	
	}
	
	/**
	 * A null or empty title is left off, a negative icon means no icon, and an empty message is
	 * left off. message must not be null, because its length is read.
	 */
	public static AlertDialog.Builder createAlertBuilder(Activity activity, String title, String message, int icon)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		if(title != null && title.length()!=0)
		{
			builder.setTitle(title);
		}
		
		if(icon >= 0)
		{
			builder.setIcon(icon);
		}
		
		if(message.length()!=0)
		{
			builder.setMessage(message);
		}
		return builder;
	}

	public static void showMessage(Activity activity, String message)
	{
		showDialog(activity, null, message, AppActivity.getResourceString(android.R.string.ok), false);
	}
	
	/**
	 * The button has no listener, so pressing it only closes the dialog. canclose decides whether
	 * the dialog can also be cancelled without the button.
	 */
	public static void showDialog(Activity activity, String title, String message, String button, boolean canclose)
	{
		AlertDialog.Builder builder = createAlertBuilder(activity, title, message, -1);

		builder
		.setCancelable(canclose)
		.setPositiveButton(button, null);
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void showCancelableMessage(Activity activity, String message, boolean canClose)
	{
		AlertDialog.Builder builder = createAlertBuilder(activity, null, message, -1);
		
		builder
		.setCancelable(canClose)
		.setPositiveButton(AppActivity.getResourceString(android.R.string.ok), null);
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
