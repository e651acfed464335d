package com.elsavio.calllog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elsavio.dialer.R;
import com.welrarel.config.SessionInfo;

import java.util.List;

/**
 * Call log rows: name, number, type, date and duration, with a check box per row in edit mode.
 * A row's check box state is SessionInfo.checked.
 */
public class CallLogAdapter extends ArrayAdapter<SessionInfo> {

	public boolean editMode;
	private final Activity activity;

	public CallLogAdapter(Activity activity, ListView listView) {
		super(activity, R.layout.call_log_row);
		this.activity = activity;
	}

	public void addCallLogs(List<SessionInfo> logs) {
		addAll(logs);
		notifyDataSetChanged();
	}

	public void setAllChecked(boolean checked) {
		for (int i = 0; i < getCount(); i++) {
			getItem(i).checked = checked;
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.call_log_row, parent, false);
		final SessionInfo info = getItem(position);
		((TextView) row.findViewById(R.id.call_log_name)).setText(info.name);
		((TextView) row.findViewById(R.id.call_log_number)).setText(info.number);
		((TextView) row.findViewById(R.id.call_log_type)).setText(info.numberType);
		((TextView) row.findViewById(R.id.call_log_date)).setText(info.dateTime);
		((TextView) row.findViewById(R.id.call_log_duration)).setText(info.duration);
		CheckBox check = row.findViewById(R.id.call_log_check);
		check.setOnCheckedChangeListener(null);
		check.setChecked(info.checked);
		check.setVisibility(editMode ? View.VISIBLE : View.GONE);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				info.checked = isChecked;
			}
		});
		return row;
	}
}
