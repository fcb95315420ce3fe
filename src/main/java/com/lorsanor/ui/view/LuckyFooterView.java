/*
 * Inflates a footer layout holding one button and routes that button's clicks to the listener
 * given to setOnClickListener.
 */
package com.lorsanor.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorsanor.R;

public class LuckyFooterView extends LinearLayout {

    private Context mContext;
    

    private OnClickListener clickListener;
    private Button btn;
    
    
   
    public LuckyFooterView(Context context) {
        super(context);
        this.mContext = context;
       init();
    }

    
    private void init() {

		LayoutInflater inflater =LayoutInflater.from(mContext);
		inflater.inflate(R.layout.grid_footer_lucky, this, true);
		
		 btn = (Button) findViewById(R.id.lucky_btn_new);
		 btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks made before any listener is set are dropped.
				if(clickListener != null){
					clickListener.onClick(v);
				}
			}
		});
	
	}
    
    @Override
    public void setOnClickListener(OnClickListener l) {
    	clickListener = l;
    	// Also registered on the layout itself, so a click on either the footer or its button
    	// reaches the same listener.
    	super.setOnClickListener(clickListener);
    }
}
