/*
 * Holds the most recently created activity in a static field so static helpers can reach its
 * resources and context.
 */
package com.solteren.estilynx.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AppActivity extends AppCompatActivity {

	private static AppActivity instance = null;

	public static AppActivity getInstance() {
		return instance;
	}

	public static String getResourceString(int stringResourceId) {
		// Gives empty text until onCreate has run.
		if(instance==null){
			return "";
		}
		return instance.getResources().getString(stringResourceId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}
}
