/*
 * Shows the activity_clause layout and registers the activity with RoseApp; it does nothing else.
 */
package com.lorsanor.ui;

import android.os.Bundle;

import com.lorsanor.R;
import com.lorsanor.RoseApp;

public class ClauseActivity extends BaseActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_clause);
		RoseApp.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
	}
}
