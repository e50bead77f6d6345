/*
 * Supplies a spinner with the three port-forward mode constants (local, remote, SOCKS, in that
 * order) and shows each one as a single text row with its label.
 */
package com.bridavel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.PortForward;

public class ModeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	public Context context;
	public Integer[] items;

	public ModeSpinnerAdapter(Context context) {
		this.context = context;
		this.items = new Integer[] { PortForward.MODE_LOCAL, PortForward.MODE_REMOTE, PortForward.MODE_SOCKS };
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Integer getItem(int i) {
		return items[i];
	}

	@Override
	public long getItemId(int i) {
		// The item id is the mode constant itself, so a selection id can be used directly as the
		// mode.
		return items[i];
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// Reuses a recycled row when one is given and inflates only when there is none.
		if (view == null) {
			LayoutInflater inflater =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.view_mode_list_item, null, false);
		}

		TextView viewById = ((TextView) view.findViewById(R.id.list_item_mode_text));
		// items holds only these three constants, so one of the cases always matches and sets the
		// label.
		switch(items[i]) {
			case PortForward.MODE_LOCAL:
				viewById.setText(R.string.spinner_mode_keyboard);
				break;
			case PortForward.MODE_REMOTE:
				viewById.setText(R.string.spinner_mode_gamepad);
				break;
			case PortForward.MODE_SOCKS:
				viewById.setText(R.string.spinner_mode_gesture);
				break;
		}

		return view;
	}
}
