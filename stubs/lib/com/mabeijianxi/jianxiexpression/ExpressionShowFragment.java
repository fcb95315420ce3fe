// Stand-in for the emoji library's panel: the expression grid, and the helpers that put an expression into
// an EditText or delete the one before the cursor.
package com.mabeijianxi.jianxiexpression;

import android.text.Editable;
import android.widget.EditText;

public class ExpressionShowFragment extends ExpressionGridFragment {

	public static ExpressionShowFragment newInstance() {
		return new ExpressionShowFragment();
	}

	public static void input(EditText editText, String expression) {
		Editable text = editText.getText();
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start < 0) {
			start = end = text.length();
		}
		text.replace(Math.min(start, end), Math.max(start, end), expression);
	}

	public static void delete(EditText editText) {
		Editable text = editText.getText();
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start < 0) {
			start = end = text.length();
		}
		if (start == end && end > 0) {
			start = Character.offsetByCodePoints(text, end, -1);
		}
		text.delete(Math.min(start, end), Math.max(start, end));
	}
}
