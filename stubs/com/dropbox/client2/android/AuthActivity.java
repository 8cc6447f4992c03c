/*
 * Stand-in for the Dropbox Core SDK's sign-in screen. It shows nothing and closes at once; its
 * only effect is that the activity which started the sign-in is paused and resumed. Declared in
 * a manifest as <activity android:name="com.dropbox.client2.android.AuthActivity"
 * android:theme="@android:style/Theme.Translucent.NoTitleBar" />.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
