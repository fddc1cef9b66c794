/*
 * Dialog fragment that asks for an examination number and, on OK, passes the trimmed text to the
 * host activity through Communicator; Cancel only dismisses.
 */
package com.dalsato.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

public class SearchDialog extends DialogFragment {

	public interface Communicator {
		void onDialogMessage(String message);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText examNumber = new EditText(getActivity());
		examNumber.setHint("Examination Number");
		examNumber.setInputType(InputType.TYPE_CLASS_TEXT);
		return new AlertDialog.Builder(getActivity())
				.setTitle("Search by Examination Number")
				.setView(examNumber)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// The host activity must implement Communicator or this cast throws on OK;
					// empty input still arrives, as an empty string.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Communicator) getActivity()).onDialogMessage(examNumber.getText().toString().trim());
					}
				})
				.setNegativeButton("Cancel", null)
				.create();
	}
}
