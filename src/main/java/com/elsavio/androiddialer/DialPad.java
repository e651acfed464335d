/*
 * Wires a dial-pad layout already inflated in an Activity to an EditText that holds the number.
 * Digit, star and hash buttons play a DTMF tone and insert their character at the cursor. The
 * delete button removes the character before the cursor, a long press on it clears the field, and
 * a long press on 0 inserts '+'. onClick maps each button id to a key code and passes both to
 * handleKeyPress, which looks up the tone in toneMap by id. The constructor finds every view by
 * id, so it must run after the Activity's content view is set. The add button opens a contact
 * picker whose result returns to the Activity under contactRequestCode.
 */
package com.elsavio.androiddialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsavio.dialer.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The lint suppression covers toneMap, a HashMap keyed by Integer view ids.
 */
@SuppressLint("UseSparseArrays")
public final class DialPad implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {


	public interface DialerCallback {
	}

	
	/**
	 * Request code passed to startActivityForResult for the contact picker, so the hosting
	 * Activity's onActivityResult gets the picked contact under this code.
	 */
	public final int contactRequestCode = 125;

	// adapter for number suggestions
	private ArrayAdapter<String> suggestionAdapter = null;


	/**
	 * Every key action edits this field's text at its current selection start.
	 */
	EditText numberField;

	// callbacks for external methods
	private DialerCallback callback;

	// dialer buttons
	private LinearLayout dialButton1, dialButton2, dialButton3, dialButton4,
			dialButton5, dialButton6, dialButton7, dialButton8, dialButton9,
			dialButtonAsterisk, dialButtonHash, dialButton0;

	private ImageButton deleteButton, addButton;

	public TextView nameField;

	/**
	 * Maps each button id to {tone for startTone, key code}.
	 */
	private static final Map<Integer, int[]> toneMap = new HashMap<Integer, int[]>();

	// tone generation for dial tones
	private ToneGenerator toneGenerator;

	// maps button ids to their DTMF tone and key code
	static {
		toneMap.put(R.id.dialer_button_0, new int[] {ToneGenerator.TONE_DTMF_0, KeyEvent.KEYCODE_0});
		toneMap.put(R.id.dialer_button_1, new int[] {ToneGenerator.TONE_DTMF_1, KeyEvent.KEYCODE_1});
		toneMap.put(R.id.dialer_button_2, new int[] {ToneGenerator.TONE_DTMF_2, KeyEvent.KEYCODE_2});
		toneMap.put(R.id.dialer_button_3, new int[] {ToneGenerator.TONE_DTMF_3, KeyEvent.KEYCODE_3});
		toneMap.put(R.id.dialer_button_4, new int[] {ToneGenerator.TONE_DTMF_4, KeyEvent.KEYCODE_4});
		toneMap.put(R.id.dialer_button_5, new int[] {ToneGenerator.TONE_DTMF_5, KeyEvent.KEYCODE_5});
		toneMap.put(R.id.dialer_button_6, new int[] {ToneGenerator.TONE_DTMF_6, KeyEvent.KEYCODE_6});
		toneMap.put(R.id.dialer_button_7, new int[] {ToneGenerator.TONE_DTMF_7, KeyEvent.KEYCODE_7});
		toneMap.put(R.id.dialer_button_8, new int[] {ToneGenerator.TONE_DTMF_8, KeyEvent.KEYCODE_8});
		toneMap.put(R.id.dialer_button_9, new int[] {ToneGenerator.TONE_DTMF_9, KeyEvent.KEYCODE_9});
		// TONE_DTMF_P and TONE_DTMF_S are the pound and star DTMF tones.
		toneMap.put(R.id.dialer_button_hash, new int[] {ToneGenerator.TONE_DTMF_P, KeyEvent.KEYCODE_POUND});
		toneMap.put(R.id.dialer_button_asterisk, new int[] { ToneGenerator.TONE_DTMF_S,	KeyEvent.KEYCODE_STAR });
	}

	AlertDialog.Builder dialogBuilder;
	AlertDialog dialog = null;
	/**
	 * Used to find the pad's views, get the input-method service and start the contact picker.
	 */
	Activity activity;

	public DialPad(final Activity activity) {

		
		this.activity = activity;
		try {
			// Volume 80 on the music stream. If construction throws, toneGenerator stays null;
			// every later startTone call then throws inside a try in handleKeyPress, so keys still
			// insert their characters silently.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,
					80);
		} catch (Exception e) {
			// hardware problem, fail in silence
		}
		callback = null;

		// dialer buttons
		dialButton1 = activity.findViewById(R.id.dialer_button_1);
		dialButton2 = activity.findViewById(R.id.dialer_button_2);
		dialButton3 = activity.findViewById(R.id.dialer_button_3);
		dialButton4 = activity.findViewById(R.id.dialer_button_4);
		dialButton5 = activity.findViewById(R.id.dialer_button_5);
		dialButton6 = activity.findViewById(R.id.dialer_button_6);
		dialButton7 = activity.findViewById(R.id.dialer_button_7);
		dialButton8 = activity.findViewById(R.id.dialer_button_8);
		dialButton9 = activity.findViewById(R.id.dialer_button_9);
		dialButtonAsterisk = activity.findViewById(R.id.dialer_button_asterisk);
		dialButtonHash = activity.findViewById(R.id.dialer_button_hash);
		dialButton0 = activity.findViewById(R.id.dialer_button_0);
		deleteButton = activity.findViewById(R.id.dialer_button_delete);
		addButton = activity.findViewById(R.id.dialer_button_add);
		numberField = activity.findViewById(R.id.dialer_number_field);
		nameField = activity.findViewById(R.id.dialer_name_field);
		nameField.setSelected(true);

		dialButton1.setOnClickListener(this);
		dialButton2.setOnClickListener(this);
		dialButton3.setOnClickListener(this);
		dialButton4.setOnClickListener(this);
		dialButton5.setOnClickListener(this);
		dialButton6.setOnClickListener(this);
		dialButton7.setOnClickListener(this);
		dialButton8.setOnClickListener(this);
		dialButton9.setOnClickListener(this);
		dialButton0.setOnClickListener(this);
		// long click on 0 inserts '+'
		dialButton0.setOnLongClickListener(this);
		dialButtonAsterisk.setOnClickListener(this);
		dialButtonHash.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		// A long press on delete clears the whole field, while a short press removes one
		// character.
		deleteButton.setOnLongClickListener(this);
		addButton.setOnClickListener(this);
		
		// Touches still reach the EditText for cursor placement, but each one is followed by
		// hiding the soft keyboard, so input comes only from the pad buttons.
		numberField.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Let the EditText handle the touch itself (cursor placement etc.)
		    	boolean wasFocused = numberField.onTouchEvent( event );

		    	// Keep the virtual keyboard hidden; errors while hiding are ignored.
		    	InputMethodManager imm = (InputMethodManager)activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		    	try
		    	{
		    		imm.hideSoftInputFromWindow(numberField.getApplicationWindowToken(), 0);
		    	}
		    	catch( Exception e )
		    	{
		    	}
		    	
		    	// Return the state of the EditText.
				return wasFocused;
			}
		});
		numberField.setOnFocusChangeListener( null );
	}

	// do nothing if passed view's id isn't in the tone map
	private void handleKeyPress(int code, int id) {
		// Star and hash get their own branches because the digit arithmetic in the last branch
		// holds only for KEYCODE_0 to KEYCODE_9.
		if (code == KeyEvent.KEYCODE_POUND) {
			if (toneMap.containsKey(id)) {
				try {
					// Plays the button's tone, index 0 of its toneMap entry, for 100 ms.
					toneGenerator.startTone(toneMap.get(id)[0], 100);
				} catch (Exception e) {
					// no toneGenerator available, acceptable loss (we're done
					// dialing anyway)
				}
			}
			numberField.getText().insert(numberField.getSelectionStart(), "#");
		} else if (code == KeyEvent.KEYCODE_STAR) {
			if (toneMap.containsKey(id)) {
				try {
					toneGenerator.startTone(toneMap.get(id)[0], 100);
				} catch (Exception e) {
					// no toneGenerator available, acceptable loss (we're done
					// dialing anyway)
				}
			}
			numberField.getText().insert(numberField.getSelectionStart(), "*");
		} else if (code == KeyEvent.KEYCODE_DEL) {
			// For example, with "12345" and the cursor after '3' (selection start 3), position is
			// 2. The string becomes "1245" and the cursor is put back at 2, just before '4'.
			String cString = numberField.getText().toString();
			
			int len = cString.length();
			int position = numberField.getSelectionStart() - 1;
			
			// A cursor at the very start has no character before it to remove.
			if( position < 0 )
			{
				//	Nothing to delete.
				return;
			}
			// The field is rebuilt rather than edited in place: it is cleared, refilled with the
			// shortened string at index 0, and the cursor is restored.
			numberField.setText("");
			
			// With a single character, clearing the field already gives the result.
			if (len > 1) {
				cString = cString.substring(0, position) + cString.substring(position+1);
				numberField.getText().insert(numberField.getSelectionStart(),cString);
				numberField.setSelection(position,position);
			}
			
		} else {
			if (toneMap.containsKey(id)) {
				try {
					toneGenerator.startTone(toneMap.get(id)[0], 100);
				} catch (Exception e) {
					// no toneGenerator available, acceptable loss (we're done
					// dialing anyway)
				}
			}
			// KEYCODE_0 to KEYCODE_9 are consecutive, so code - KEYCODE_0 + '0' gives the digit. For
			// example, KEYCODE_5 gives '5'.
			numberField.getText().insert(numberField.getSelectionStart(),  Character.toString ((char) (code - KeyEvent.KEYCODE_0 + '0')));
		}
	}

	/**
	 * Returns the text exactly as entered, including any '+', '*' or '#'.
	 */
	public final String getNumber() {
		return numberField.getText().toString();
	}

	public final void setNumber(final String numberToDial) {
		// Replaces any existing text with numberToDial.
		numberField.setText("");
		numberField.append(numberToDial);
	}

	@Override
	public final void onClick(View v) {
		// Each pad button passes its key code together with its own id, so the inserted character
		// and the tone lookup come from the same button. The call_end id returns without doing
		// anything.
		switch (v.getId()) {
		case R.id.dialer_button_0:
			handleKeyPress(KeyEvent.KEYCODE_0, R.id.dialer_button_0);
			break;

		case R.id.dialer_button_1:
			handleKeyPress(KeyEvent.KEYCODE_1, R.id.dialer_button_1);
			break;

		case R.id.dialer_button_2:
			handleKeyPress(KeyEvent.KEYCODE_2, R.id.dialer_button_2);
			break;

		case R.id.dialer_button_3:
			handleKeyPress(KeyEvent.KEYCODE_3, R.id.dialer_button_3);
			break;

		case R.id.dialer_button_4:
			handleKeyPress(KeyEvent.KEYCODE_4, R.id.dialer_button_4);
			break;

		case R.id.dialer_button_5:
			handleKeyPress(KeyEvent.KEYCODE_5, R.id.dialer_button_5);
			break;

		case R.id.dialer_button_6:
			handleKeyPress(KeyEvent.KEYCODE_6, R.id.dialer_button_6);
			break;

		case R.id.dialer_button_7:
			handleKeyPress(KeyEvent.KEYCODE_7, R.id.dialer_button_7);
			break;

		case R.id.dialer_button_8:
			handleKeyPress(KeyEvent.KEYCODE_8, R.id.dialer_button_8);
			break;

		case R.id.dialer_button_9:
			handleKeyPress(KeyEvent.KEYCODE_9, R.id.dialer_button_9);
			break;

		case R.id.dialer_button_asterisk:
			handleKeyPress(KeyEvent.KEYCODE_STAR, R.id.dialer_button_asterisk);
			break;

		case R.id.dialer_button_hash:
			handleKeyPress(KeyEvent.KEYCODE_POUND, R.id.dialer_button_hash);
			break;

		case R.id.dialer_button_delete:
			handleKeyPress(KeyEvent.KEYCODE_DEL, R.id.dialer_button_delete);
			break;

		case R.id.dialer_button_call_end:
			return;

		case R.id.dialer_button_add:

			// Picks from phone-number entries; the chooser is titled "Contact".
			Intent i = new Intent(Intent.ACTION_PICK,
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			activity.startActivityForResult(Intent.createChooser(i, "Contact"), contactRequestCode);
			break;
		}

	}

	@Override
	public final void onItemClick(final AdapterView<?> av, final View v,
			final int position, final long id) {
		// Only the first line of a suggestion is used, trimmed and stripped of '+', '-' and
		// spaces. For example, "+1 234-567\nWork" becomes "1234567". The dialog is dismissed
		// whether or not a suggestion was applied.
		if (suggestionAdapter != null) {
			numberField.setText("");
			String expNumber = suggestionAdapter.getItem(position).split("\n")[0];
			expNumber = expNumber.trim();
			expNumber = expNumber.replace("+", "");
			expNumber = expNumber.replace("-", "");
			expNumber = expNumber.replace(" ", "");
			numberField.append(expNumber);
		}
		if (dialog != null)
			dialog.dismiss();
	}


	@Override
	public final boolean onLongClick(View v) {
		
		// Returning true consumes the long press, so the short-click action (deleting one
		// character or inserting '0') does not also run.
		if (v == deleteButton) {
			numberField.setText("");
			return true;

		} else if (v == dialButton0) {
			// Inserts '+' at the cursor with no tone.
			numberField.getText().insert(numberField.getSelectionStart(),   "+");
			return true;
		}
		return false;
	}

}
