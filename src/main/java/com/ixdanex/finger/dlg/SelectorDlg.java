/*
 * Shows a titled list of strings in a dialog and records which rows the user picks, either a
 * single row or several through checkboxes. The dialog stores the inputs given to showDlg and
 * builds the list in onCreate, where LstAdapter holds the selection as a set of row indexes. Row
 * taps, checkbox changes and preset indexes all update that set through setSelectedStatusChange.
 * The close listener passed to showDlg can cast the dialog back to SelectorDlg and call
 * getSelectedIndexes, getItems and getTagView to learn what was chosen and for which view.
 */
package com.ixdanex.finger.dlg;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdanex.finger.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectorDlg extends Dialog implements View.OnClickListener {
	private ListView ctrl_lst_view;
	private Button ctrl_cancel;
	private Button ctrl_submit;
	private TextView ctrl_title;

	private LstAdapter mAdapter;
	private String title;
	private boolean multSelection;
	/**
	 * View the dialog was opened for. It is only stored and returned, so the close listener can
	 * tell which caller the result belongs to.
	 */
	private View tagView;
	private List<String> items;
	private List<Integer> default_selected;

	private SelectorDlg(Context context, View tagView, String title, List<String> items,
			List<Integer> default_selected, boolean multSelection, DialogCloseListener listener) {
		super(context);
		setCancelable(true);
		setDialogCloseListener(listener);

		this.tagView = tagView;
		this.title = title;
		this.items = items;
		this.default_selected = default_selected;
		this.multSelection = multSelection;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_selector);
		ctrl_title = (TextView) findViewById(R.id.title);
		ctrl_lst_view = (ListView) findViewById(R.id.lst_view);
		ctrl_cancel = (Button) findViewById(R.id.btn_cancel);
		ctrl_submit = (Button) findViewById(R.id.btn_submit);

		// Single mode needs no buttons, because a row tap submits at once.
		if (!multSelection) {
			ctrl_cancel.setVisibility(View.GONE);
			ctrl_submit.setVisibility(View.GONE);
		}

		ctrl_title.setText(title);
		mAdapter = new LstAdapter(mContext, items, multSelection);
		ctrl_lst_view.setAdapter(mAdapter);

		// In multi mode a row tap toggles the row's checkbox; in single mode it selects the row and
		// submits immediately.
		ctrl_lst_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (multSelection) {
					((ViewTag) view.getTag()).checkBox.toggle();
					return;
				}
				mAdapter.setSelectedStatusChange(position, true);
				submit();
			}
		});

		ctrl_submit.setOnClickListener(this);
		ctrl_cancel.setOnClickListener(this);

		// Each preset index is marked as selected; in single mode each one replaces the previous,
		// so only the last one stays. The list then scrolls so that the last preset row sits 25
		// pixels below the top.
		if ((default_selected != null) && (default_selected.size() != 0)) {
			for (Integer index : default_selected) {
				mAdapter.setSelectedStatusChange(index, true);
			}
			int position = default_selected.get(default_selected.size() - 1);
			ctrl_lst_view.setSelectionFromTop(position, 25);
		}

		LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(mContext,
				R.anim.x_layout_animation);
		ctrl_lst_view.setLayoutAnimation(animation);
	}

	public static void showDlg(Context context, View tagView, String title, List<String> items,
			boolean multSelection, DialogCloseListener listener) {
		new SelectorDlg(context, tagView, title, items, null, multSelection, listener).show();
	}

	public static void showDlg(Context context, View tagView, String title, List<String> items,
			List<Integer> default_selected, boolean multSelection, DialogCloseListener listener) {
		new SelectorDlg(context, tagView, title, items, default_selected, multSelection, listener)
				.show();
	}

	@Override
	public void onClick(View v) {
		if (ctrl_cancel == v) {
			dismiss();
		} else if (ctrl_submit == v) {
			submit();
		}
	}

	/**
	 * Copies the adapter's set into a new list. The order follows the set's iteration rather than
	 * the order in which rows were picked, and in single mode the list holds at most one entry.
	 */
	public List<Integer> getSelectedIndexes() {
		return new ArrayList<Integer>(mAdapter.getSelectedIndexes());
	}

	public View getTagView() {
		return tagView;
	}

	public List<String> getItems() {
		return items;
	}

	/**
	 * Row holder stored as the row view's tag, so recycled rows skip findViewById.
	 */
	static class ViewTag {
		CheckBox checkBox;
		TextView textView;
	}

	static class LstAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		private List<String> items;
		private Context mContext;
		/**
		 * Positions of the selected rows; the checkboxes only display this set.
		 */
		private Set<Integer> selectedIndexes;
		private boolean multSelection;

		public LstAdapter(Context context, List<String> items, boolean multSelection) {
			this.items = items;
			this.multSelection = multSelection;
			mContext = context;
			selectedIndexes = new HashSet<Integer>();
		}

		public Set<Integer> getSelectedIndexes() {
			return selectedIndexes;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewTag tag;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.dlg_selector_item,
						parent, false);
				tag = new ViewTag();
				tag.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				tag.textView = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(tag);
				// The adapter itself listens, so toggling a checkbox updates selectedIndexes
				// through onCheckedChanged.
				tag.checkBox.setOnCheckedChangeListener(this);

				if (multSelection) {
					tag.checkBox.setVisibility(View.VISIBLE);
				} else {
					tag.checkBox.setVisibility(View.GONE);
				}
			}

			tag = (ViewTag) convertView.getTag();

			tag.textView.setText(items.get(position));
			// The position tag is set before setChecked, so that if setChecked fires the listener
			// on a recycled row, onCheckedChanged reads this row's position rather than the one
			// the row last showed.
			tag.checkBox.setTag(position);
			boolean checked = selectedIndexes.contains(position);
			tag.checkBox.setChecked(checked);

			return convertView;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int index = (Integer) buttonView.getTag();
			setSelectedStatusChange(index, isChecked);
		}

		/**
		 * In single mode the set is cleared before adding, so selecting 5 while {2} is held leaves
		 * {5}. Adding redraws the list so other rows drop their check marks. Removing does not
		 * redraw, because the toggled checkbox already shows the change.
		 */
		public void setSelectedStatusChange(int index, boolean isChecked) {
			if (isChecked) {
				if (!multSelection) {
					if (selectedIndexes.size() != 0) {
						selectedIndexes.clear();
					}
				}
				selectedIndexes.add(index);
				notifyDataSetChanged();
			} else {
				selectedIndexes.remove(index);
			}
		}
	}
}
