package picker.dialog.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * A list dialog of the items' labels; a pick closes it and calls that item's listener.
 */
public class CountryPicker {

	public static void show(Context context, String title, final List<CountryItem> items) {
		String[] labels = new String[items.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = items.get(i).label;
		}
		new AlertDialog.Builder(context).setTitle(title).setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				items.get(which).listener.onSelected();
			}
		}).show();
	}

}
