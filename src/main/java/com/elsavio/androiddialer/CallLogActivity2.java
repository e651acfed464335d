/*
 * Lists call logs read synchronously from CallLogDatabase.getCallLogs and filters them by the
 * choice in a spinner. Tapping a row returns its number to the caller as "log-data". Long-pressing
 * a row enters select mode: it shows the delete button and turns on the adapter's editMode. Back
 * then leaves select mode before a second back closes the screen. The delete button removes every
 * checked row from both the database and the adapter. selectMode, adapter.editMode and the delete
 * button's visibility are changed together, in onItemLongClick and onBackPressed.
 */
package com.elsavio.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elsavio.calllog.CallLogAdapter;
import com.elsavio.calllog.CallLogDatabase;
import com.elsavio.dialer.R;
import com.welrarel.config.SessionInfo;

public class CallLogActivity2 extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemSelectedListener {

	private ListView callLogList;
	private CallLogAdapter adapter;
	private CallLogDatabase database;
	/**
	 * True from a long-press until the next back press; onBackPressed and onKeyUp branch on it.
	 */
	private boolean selectMode;

	private String selectAll = "Select all";

	private ImageButton deleteButton;
	private Spinner callTypeSpinner;

	@Override
	public void onBackPressed() {
		// In select mode, back only hides the delete button and leaves edit mode, without
		// finishing the activity.
		if (adapter != null && selectMode) {
			deleteButton.setVisibility(View.INVISIBLE);
			selectMode = false;
			adapter.editMode = false;
			adapter.notifyDataSetChanged();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == deleteButton && adapter != null) {
			// Removing a row shifts the next one into index i, so i is stepped back to recheck the
			// same index. Each checked row is deleted from the database by its id.
			for (int i = 0; i < adapter.getCount(); i++) {
				SessionInfo si = adapter.getItem(i);

				if (si.checked) {
					database.deleteCallLogByLocalId(si.id);
					adapter.remove(si);
					// For example, with rows x, A, B, y where A and B are checked: A goes at i =
					// 1, i returns to 1, and B, now at index 1, goes too. y then sits at index 1
					// and the loop ends at count 2.
					i--;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_log_layout2);
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		callLogList = findViewById(R.id.call_log_list);
		callLogList.setOnItemClickListener(this);
		adapter = new CallLogAdapter(this, callLogList);
		callLogList.setOnItemLongClickListener(this);
		deleteButton = findViewById(R.id.delete);
		callTypeSpinner = findViewById(R.id.call_type);

		// The spinner's entries come from R.array.call_type; onItemSelected picks the filter by
		// the start of the selected entry's text.
		ArrayAdapter<CharSequence> callTypeAdapter = ArrayAdapter.createFromResource(
				this, R.array.call_type,
				android.R.layout.simple_spinner_item);
		callTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		callTypeSpinner.setAdapter(callTypeAdapter);
		callTypeSpinner.setOnItemSelectedListener(this);

		database = new CallLogDatabase(this);
		TextView tv = new TextView(this);
		tv.setText("No Call Log Found");
		tv.setTextSize(18);
		tv.setGravity(Gravity.CENTER);
		addContentView(tv, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Shown by the ListView whenever the adapter holds no rows, for example after a filter
		// returns nothing.
		callLogList.setEmptyView(tv);
		callLogList.setAdapter(adapter);
		deleteButton.setOnClickListener(this);
		// 1 = all calls
		adapter.addCallLogs(new CallLogDatabase(this).getCallLogs(1));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(selectAll);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("log-data",
				adapter.getItem(position).number);
		setResult(Activity.RESULT_OK, returnIntent);
		// Unlike the first call-log screen, no exit animation is set after finishing.
		finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Any row's long-press enters select mode. Returning true consumes the event, so the same
		// press does not also trigger onItemClick and close the screen.
		if (adapter != null) {
			deleteButton.setVisibility(View.VISIBLE);
			selectMode = true;
			adapter.editMode = true;
			adapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The text prefix picks the getCallLogs argument: "All" gives 1, "Voip" gives 2 and
		// "Regular" gives 3. Any other text leaves the current list untouched. Each branch clears
		// the adapter before adding the new rows, so filters never mix.
		if (callTypeSpinner.getSelectedItem() != null) {
			String str = String.valueOf(callTypeSpinner.getSelectedItem());

			// All calls
			if (str.startsWith("All")) {
				adapter.clear();
				adapter.addCallLogs(new CallLogDatabase(this).getCallLogs(1));
				adapter.notifyDataSetChanged();
			}

			// Voip calls
			else if (str.startsWith("Voip")) {
				adapter.clear();
				adapter.addCallLogs(new CallLogDatabase(this)
						.getCallLogs(2));
				adapter.notifyDataSetChanged();
			}

			// Regular calls
			else if (str.startsWith("Regular")) {
				adapter.clear();
				adapter.addCallLogs(new CallLogDatabase(this)
						.getCallLogs(3));
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The MENU key-up reaches the superclass only while select mode is on; otherwise it is
		// consumed here.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (selectMode)
				return super.onKeyUp(keyCode, event);

			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (adapter != null) {
			// Toggles every row's checked flag; the title is recomputed from the rows the next
			// time onPrepareOptionsMenu runs.
			if (selectAll.equals("Select all")) {
				adapter.setAllChecked(true);
				selectAll = "Uncheck all";
			} else {
				adapter.setAllChecked(false);
				selectAll = "Select all";
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (adapter != null) {
			boolean selected = false;
			// The title is "Select all" as soon as one row is unchecked, and "Uncheck all" when
			// every row is checked or the list is empty.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (!adapter.getItem(i).checked) {
					selected = true;
					selectAll = "Select all";
					break;
				}
			}
			if (!selected) {
				selectAll = "Uncheck all";
			}
		}
		menu.add(selectAll);

		return super.onPrepareOptionsMenu(menu);
	}

}
