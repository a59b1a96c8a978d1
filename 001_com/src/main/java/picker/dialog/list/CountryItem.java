/*
 * Pairs a label shown in a list with the listener that runs when that entry is picked.
 */
package picker.dialog.list;

public class CountryItem {

	public interface OnCountrySelectedListener {
		void onSelected();
	}

	final String label;
	final OnCountrySelectedListener listener;

	public CountryItem(String label, OnCountrySelectedListener listener) {
		this.label = label;
		this.listener = listener;
	}

}
