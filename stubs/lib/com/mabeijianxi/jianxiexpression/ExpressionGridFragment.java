// Stand-in for the emoji library's grid: a GridView of a few Unicode emoji and a delete key, built in code;
// taps go to the hosting activity's listeners.
package com.mabeijianxi.jianxiexpression;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike the library's image expressions, this stub shows one grid of seven columns: twenty fixed
 * Unicode emoji, then a delete key.
 */
public class ExpressionGridFragment extends Fragment {

	static final String[] EXPRESSIONS = "😀 😂 😊 😍 😘 😉 😎 😜 😳 😌 😢 😭 😡 😱 😴 👍 👏 🙏 🌹 ❤".split(" ");
	static final String DELETE = "⌫";

	public interface ExpressionClickListener {
		void expressionClick(String expressionName);
	}

	public interface ExpressionDeleteClickListener {
		void expressionDeleteClick(View v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		List<String> items = new ArrayList<String>(Arrays.asList(EXPRESSIONS));
		items.add(DELETE);
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(7);
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object host = getActivity();
				if (position < EXPRESSIONS.length) {
					if (host instanceof ExpressionClickListener) {
						((ExpressionClickListener) host).expressionClick(EXPRESSIONS[position]);
					}
				} else if (host instanceof ExpressionDeleteClickListener) {
					((ExpressionDeleteClickListener) host).expressionDeleteClick(view);
				}
			}
		});
		return grid;
	}
}
