/*
 * Shows stored call-log rows, loaded by a low-priority background thread and posted to the adapter
 * on the UI thread. The user can delete one row or all rows from a long-press menu, check or
 * uncheck every row from the options menu, or tap a row to return its number to the caller. The
 * adapter and the CallLogDatabase field are created in onCreate and shared by the menu handlers.
 * Each deletion removes the row from the database and from the adapter. selectAll holds the title
 * of the single options item and also acts as the toggle state.
 */
package com.elsavio.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elsavio.calllog.CallLogAdapter;
import com.elsavio.calllog.CallLogDatabase;
import com.elsavio.dialer.R;
import com.welrarel.config.SessionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows stored call logs, largest _id first. Tapping a row returns its number to the caller as
 * "log-data" and closes the screen.
 */
public class CallLogActivity extends Activity implements AdapterView.OnItemClickListener {

	private ListView callLogList;
	private CallLogAdapter adapter;
	private CallLogDatabase database;
	private boolean selectMode;

	/**
	 * Title of the only options item and toggle state: while it reads "Select all", the next
	 * selection checks every row; otherwise it unchecks them.
	 */
	private String selectAll = "Select all";

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling has finished the activity, so the exit animation
		// replaces the default transition.
		overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info is present because the list was registered for context menus in onCreate;
		// position is the index of the long-pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.action_delete:
			// Skips the delete when the adapter holds no row at the pressed position.
			if (adapter != null && adapter.getCount() > info.position) {
				// The row is deleted from the database by its id (the _id column) before it is
				// removed from the adapter, while the item is still at this position.
				database.deleteCallLogByLocalId(adapter
						.getItem(info.position).id);
				adapter.remove(adapter.getItem(info.position));
				adapter.notifyDataSetChanged();
			}
			return true;

		case R.id.action_delete_all:
			if (adapter != null) {
				// The loop has no increment because each removal shifts the next row down to index
				// i, which stays 0. For example, with 3 rows, index 0 is deleted three times and
				// the loop stops when the count reaches 0.
				for (int i = 0; i < adapter.getCount();) {
					database.deleteCallLogByLocalId(adapter
							.getItem(i).id);
					adapter.remove(adapter.getItem(i));
				}
				// The list is refreshed once, after all rows are gone.
				adapter.notifyDataSetChanged();
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_log_layout);
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		callLogList = findViewById(R.id.call_log_list);
		callLogList.setOnItemClickListener(this);
		adapter = new CallLogAdapter(this, callLogList);

		database = new CallLogDatabase(this);
		// The empty view is laid over the content and shown by the ListView while the adapter is
		// empty, including the time before the background load posts its rows.
		TextView tv = new TextView(this);
		tv.setText("No Call Log Found");
		tv.setTextSize(18);
		tv.setGravity(Gravity.CENTER);
		addContentView(tv, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		callLogList.setEmptyView(tv);
		callLogList.setAdapter(adapter);
		// Created on the main thread in onCreate, so runnables posted to it from the loader thread
		// run on the UI thread, where the adapter may be changed.
		final Handler handler = new Handler();
		Thread t = new Thread() {

			@Override
			public void run() {
				// Lowest priority keeps the read from competing with the UI thread.
				Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
				// The loader uses its own helper instance and closes the cursor and the database
				// it opened once reading is done.
				CallLogDatabase db = new CallLogDatabase(CallLogActivity.this);
				final List<SessionInfo> list = new ArrayList<SessionInfo>();
				SQLiteDatabase mydatabase = db.getReadableDatabase();
				Cursor cursor = mydatabase.rawQuery(
						"select * from welrarel_call_log ORDER BY _id DESC", null);
				// moveToFirst returns false on an empty table, so the list stays empty and the
				// empty view remains visible after the post.
				if (cursor != null && cursor.moveToFirst()) {
					do {
						SessionInfo sessionInfo = new SessionInfo();
						// Other methods depend on these fields: id holds _id and is used for
						// deletion, and number holds callee_number and is returned on click.
						sessionInfo.id = cursor.getInt(cursor
								.getColumnIndex("_id"));
						sessionInfo.name = cursor.getString(cursor
								.getColumnIndex("callee_name"));
						sessionInfo.number = cursor.getString(cursor
								.getColumnIndex("callee_number"));

						sessionInfo.callType = cursor.getInt(cursor
								.getColumnIndex("callee_type"));

						// number type
						sessionInfo.numberType = cursor.getString(cursor
								.getColumnIndex("callee_number_typ"));

						sessionInfo.dateTime = cursor.getString(cursor
								.getColumnIndex("callee_date_time"));
						sessionInfo.duration = cursor.getString(cursor
								.getColumnIndex("callee_duration"));

						list.add(sessionInfo);
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
				mydatabase.close();
				// The adapter is touched only from the UI thread; the loader thread hands over the
				// finished list through the handler.
				handler.post(new Runnable() {

					@Override
					public void run() {
						adapter.addCallLogs(list);
					}
				});

			}
		};

		t.start();
		// Long-presses on the list now open the menu built in onCreateContextMenu; its choices go
		// to onContextItemSelected.
		registerForContextMenu(callLogList);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// Supplies the action_delete and action_delete_all items that onContextItemSelected
		// handles.
		inflater.inflate(R.menu.call_log_menu, menu);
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
		// The caller receives the number in its activity result under the "log-data" key.
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// When selectMode is false, the MENU key-up is consumed here and not passed to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (selectMode)
				return super.onKeyUp(keyCode, event);

			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any options item triggers the toggle, since the menu holds only the one item added in
		// onPrepareOptionsMenu.
		if (adapter != null) {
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
		// The menu is rebuilt on each preparation so the title matches the rows' current checked
		// state.
		menu.clear();
		if (adapter != null) {
			boolean selected = false;
			// selected becomes true as soon as any row is unchecked. For example, 3 rows with 2
			// checked give "Select all". With all checked, or with an empty adapter where the loop
			// never runs, the title becomes "Uncheck all".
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
