package com.jalvenia.reader.audio;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

/**
 * Shows and hides a custom keyboard from R.xml.keyboard in the layout's keyboard_view, and writes
 * keys into whichever EditText has focus. A new instance is made on every touch, and each one
 * installs its own key listener on the shared view.
 */
public class KeyboardHelper {

    private Keyboard keyboard;
    private KeyboardView keyboardView;
    private Activity activity; 
    private Context context;
    EditText inputField;
     
    public KeyboardHelper(Activity activity, final Context context, final EditText inputField) {
        this.context = context;
        this.activity = activity;
        this.inputField = inputField;
        
        //Create the Keyboard
        this.keyboard = new Keyboard(this.context, R.xml.keyboard);
        //Lookup the KeyboardView
        keyboardView= activity.findViewById(R.id.keyboard_view);
        //Attach the keyboard to the view
        keyboardView.setKeyboard(keyboard);
        //Enable the view and show the preview balloons
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(true);
        //Install the key handler
        keyboardView.setOnKeyboardActionListener(keyboardListener);
    }
    
    // OnKeyboardActionListener keyboard listener
    private OnKeyboardActionListener keyboardListener = new OnKeyboardActionListener() {         
        @Override
        public void swipeUp() {              
        }         
        @Override
        public void swipeRight() {            
        }        
        @Override
        public void swipeLeft() {            
        }         
        @Override
        public void swipeDown() {  
        }
        @Override
        public void onText(CharSequence text) {         
        }
        @Override
        public void onRelease(int primaryCode) {          
        }
        @Override
        public void onPress(int primaryCode) {          
        } 
         
        @Override
        public void onKey(int primaryCode, int[] keyCodes)
        {
            // Codes from the keyboard layout. DONE, 0 and 28653 close the keyboard instead of
            // inserting text.
            final int DONE = 8680;
            final int KEYCODE_HOME1 = 0;
            final int KEYCODE_HOME2 = 28653;
            
            // Keys are written only when focus is on a view of the same class as inputField. Any
            // other focus, or none, hides the keyboard.
            View focusCurrent = activity.getWindow().getCurrentFocus();
            //Check if the user press Done button or non-focusable view
            if( focusCurrent == null || focusCurrent.getClass() != inputField.getClass() || primaryCode == DONE)
            {
            	//Hide custom keyboard along with null or user views
                hide();
            }
            else
            {
            	//insert the pressed key into the focused field
                EditText edittext = (EditText)focusCurrent;
                Editable editable = edittext.getText();
                int start = edittext.getSelectionStart();
                int end = edittext.getSelectionEnd();
               
                // Delete removes the selection, or the character before the cursor; it and the
                // cancel codes never insert text. Away from the start of the field, key code 32
                // inserts "00" and 45 inserts "01" at the cursor; any other code inserts its own
                // character.
                if( primaryCode == Keyboard.KEYCODE_DELETE )
                    editable.delete( start == end ? Math.max(start - 1, 0) : start, end);
                else if( primaryCode == Keyboard.KEYCODE_CANCEL || primaryCode == KEYCODE_HOME1 || primaryCode == KEYCODE_HOME2)
                	hide();
                else if(start == 0 && end == 0)
                    editable.insert(0, Character.toString ((char) primaryCode));
                else if(start == 0 && end != 0)
                    editable.insert(0, Character.toString ((char) primaryCode));
                else if(start != '0')
                	if(primaryCode == 32)
                		editable.insert( start, "00");
                	else if(primaryCode == 45)
                		editable.insert( start, "01");
                	else
                        editable.insert( start, Character.toString ((char) primaryCode));
            }
        }
    };
    
    /**
     * Hiding uses INVISIBLE rather than GONE, so the view keeps its layout space. show() restores
     * it from either state.
     */
    public void hide()
    {
        if (keyboardView.getVisibility() == View.VISIBLE)
        	keyboardView.setVisibility(View.INVISIBLE);
    }
     
    public void show()
    {
    	int currentVisibility = keyboardView.getVisibility();
    	if(currentVisibility == View.GONE || currentVisibility == View.INVISIBLE)
    		keyboardView.setVisibility(View.VISIBLE);
    }
}
