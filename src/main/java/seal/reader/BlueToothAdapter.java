package seal.reader;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

/**
 * The Class BlueToothAdapter.
 */
public class BlueToothAdapter extends ArrayAdapter<BluetoothDevice> {

	/** The context. */
	private Context context;

	/** The m resource id. */
	private int mResourceId;

	/** The inflater. */
	LayoutInflater inflater;

	/**
	 * Instantiates a new blue tooth adapter.
	 * 
	 * @param context
	 *            the context
	 * @param resourceId
	 *            the resource id
	 * @param objects
	 *            the objects
	 */
	public BlueToothAdapter(Context context, int resourceId,
			List<BluetoothDevice> objects) {
		super(context, resourceId, objects);

		mResourceId = resourceId;
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// A row view is inflated only when none is recycled; its holder is kept as the tag, so
		// findViewById runs once per row view.
		if (convertView == null) {
			convertView = inflater.inflate(mResourceId, parent, false);
			viewHolder = new ViewHolder();
			// The layout passed in must have a CheckedTextView with id text1, as
			// select_dialog_singlechoice does; any other view type fails this cast.
			viewHolder.text = (CheckedTextView) convertView
					.findViewById(android.R.id.text1);
			convertView.setTag(viewHolder);
		}

		viewHolder = (ViewHolder) convertView.getTag();
		viewHolder.text.setText(getItem(position).getName());

		return convertView;
	}

	/**
	 * The Class ViewHolder.
	 */
	static class ViewHolder {
		public TextView text;
	}
}
