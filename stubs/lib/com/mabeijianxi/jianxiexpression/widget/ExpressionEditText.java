// Stand-in for the emoji library's input field: a plain EditText; expressions are Unicode emoji.
package com.mabeijianxi.jianxiexpression.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ExpressionEditText extends EditText {

	public ExpressionEditText(Context context) {
		super(context);
	}

	public ExpressionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
