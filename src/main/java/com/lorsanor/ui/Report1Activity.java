/*
 * First step of reporting a contact, with a back button and a report button. The report button
 * opens Report2Activity with the same contactId and finishes this screen, so going back from step
 * two does not return here.
 */
package com.lorsanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorsanor.R;
import com.lorsanor.RoseApp;

/**
 * 举报第1步
 * 
 */
public class Report1Activity extends BaseActivity {
	private Button btnBack;
	private Button btnReport;

	private int contactId; // 当前联系人

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs after onCreate, so this restored value replaces the one read
		// from the intent.
		contactId = savedInstanceState.getInt("contactId");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("contactId", contactId);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_step1);

		RoseApp.getInstance().addActivity(this);

		// This falls back to 0 when the intent carries no contactId extra.
		contactId = getIntent().getIntExtra("contactId", 0);

		btnBack = (Button) findViewById(R.id.report_step1_btn_back);
		btnBack.setOnClickListener(backClick);
		btnReport = (Button) findViewById(R.id.report_step1_btn_report);
		btnReport.setOnClickListener(reportClick);
	}

	View.OnClickListener backClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			back();
		}
	};

	void back() {
		finish();
	}

	View.OnClickListener reportClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Report1Activity.this, Report2Activity.class);
			// The id is passed on unchanged so that step two reports the same contact.
			intent.putExtra("contactId", contactId);
			startActivity(intent);
			back();
		}
	};

}
