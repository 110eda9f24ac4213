package com.jalvenia.reader.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalratec.monitor.ExitListener;
import com.zalratec.monitor.ReaderMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This class enables a RFID Reader data reading and its memory writing
 */
public class MainActivity extends Activity implements ExitListener
{
	/** The handler. */
	Handler handler = new Handler();
	
	/** Whether this has been destroyed. */
	boolean destroyed = false;
	
	/** Whether Get EPC/Read Tag is running. */
	boolean running = false;
	
	/** Whether a write to a tag memory is ongoing. */ 
	boolean writing = false;
	
	/** The Button that starts a Get EPC operation. */
	Button getEpcButton;

	/** The Button that starts a Tag Read operation. */
	Button readTagButton;

	/** The Button that starts a Tag Write operation. */
	Button writeTagButton;
	
	/** The Text field for entering a Location of data in the Tag memory. */
	EditText addressField;
	
	/** The Text field for entering length of data to write from given location. */
	EditText lengthField;
	
	/** The Text field for entering data to write to a Tag memory. */
	EditText dataField;

	/** The Selection list for memory banks. */
	Spinner memBankSpinner;
	
	/** The Array adapter for Memory Selection list. */
	private ArrayAdapter memBankAdapter;
	
	/** The Messages list */
	private ListView messageList;
	
	/** The List containing messages. */
	ArrayList messages;
	
	/** The Array adapter for Messages list */
	ArrayAdapter messageAdapter;
	
	/** The Name of a selected memory bank. */
	String memBankName;

	/** The Thread that polls the reader status. */
	private Thread pollThread;
	
	/** The Runnable that polls the reader status. */
	private Runnable pollRunnable = new StatusPollTask(this);	

	/** The Audio Reader response message to a given command. */
	String lastResponse;
	
	/** The result of checking the write input: 0 ok, -1 empty data, -2 wrong data length, -3 length not hex. */
	int writeStatus;
	
	/** System Level API */
	int sdkVersion;

	/** The context. */
	Context context;
	
	/** The activity. */
	Activity activity;
	
	/** The Audio Reader that sends commands and reports its status */
	ReaderMonitor reader;
	
	/**
	 * Suppress Software Keyboard Input visibility even when EditText has focus
	 * @param inputField
	 */
	void suppressSoftKeyboard(EditText inputField)
	{
		// On API 10 and lower, clearing the input type keeps the system keyboard from opening for
		// this field. Newer versions keep the type and hide the keyboard through the window and
		// reflection instead.
		if(Build.VERSION.SDK_INT <= 10)
			inputField.setInputType(0);
		else
		{
		   	// Keeps the system keyboard hidden for the whole window, so only the custom keyboard
		   	// view appears.
		   	getWindow().setSoftInputMode (LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		   	try
		   	{
			   	// The method is looked up by reflection so the class still loads on API levels
			   	// without it. A failed lookup or call is only printed, and the field keeps its
			   	// default behaviour.
			   	Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[] { boolean.class });
			   	method.setAccessible(true);
			   	method.invoke(inputField, false);
		   	}
		   	catch (NoSuchMethodException nsme)
		   	{
		   		nsme.printStackTrace();
		   	}
		   	catch (IllegalArgumentException e)
		   	{
		   		e.printStackTrace();
		   	}
		   	catch (IllegalAccessException e)
		   	{
		   		e.printStackTrace();
		   	}
		   	catch (InvocationTargetException e)
		   	{
		   		e.printStackTrace();
		   	}
		}
	}	
	
	/**
	 * Sets enables buttons.
	 *
	 * @param enabled to set
	 */
	void setButtonsEnabled(boolean enabled)
	{
		// All three buttons share one enabled state. ButtonClickListener disables the other two on
		// its own while a Get EPC or Read Tag loop runs.
		getEpcButton.setEnabled(enabled);
		readTagButton.setEnabled(enabled);
		writeTagButton.setEnabled(enabled);
	}	
	
    /**
     * @see com.zalratec.monitor.ExitListener#onExit()
     */
    @Override
	public void onExit()
    {
		// Called by the reader monitor through ExitListener. Finishing the activity leads to
		// onDestroy, which stops polling and closes the reader.
		finish();
	}	
	
	/**
	 * Append a message to the message ListView
	 *
	 * @param message to add
	 */
	public void appendMessage(String message)
	{
		// messageAdapter wraps this same list object, so messages added here are the ones the
		// ListView displays once the adapter is notified.
		messages.add(message);
		messageAdapter.notifyDataSetChanged();
		messageList.setSelection(messageList.getCount() + 1);
	}

    /**
     * The Runnable that posts commands to Audio Reader
     */
    Runnable newCommandRunnable(final int command)
    {
    	// Each call returns a new runnable bound to one command id. It rechecks running and the
    	// headset each time it runs, so stopping needs no explicit cancel.
    	return new CommandRunnable(this, command);
    }

	/** The on click listener for the UI buttons */
	private View.OnClickListener clickListener = new ButtonClickListener(this);
	
    /**
     * Handles the reader results and status changes on the UI thread
     */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new ReaderMessageHandler(this);	
	
    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Kept for the touch listeners, which pass them to KeyboardHelper.
        context = this;
        activity = this;
        
        /** Get System Level API */
        sdkVersion = Build.VERSION.SDK_INT;
        
        //Get references to the UI Buttons
        getEpcButton = findViewById(R.id.getEPC);
        readTagButton = findViewById(R.id.readTag);
        writeTagButton = findViewById(R.id.writeTag);
        //Get references to the EditText fields
        addressField = findViewById(R.id.editText_Address);
        lengthField = findViewById(R.id.editText_Length);
        dataField = findViewById(R.id.editText_Data);
        //Register the Button click listener
        getEpcButton.setOnClickListener(clickListener);
        readTagButton.setOnClickListener(clickListener);
        writeTagButton.setOnClickListener(clickListener);

        //Register the EditText Touch Event Listener
        addressField.setOnTouchListener(new AddressTouchListener(this));
        lengthField.setOnTouchListener(new LengthTouchListener(this));
        dataField.setOnTouchListener(new DataTouchListener(this));
        
		// Same split by API level as suppressSoftKeyboard, applied here to all three fields at
		// start-up.
		if(sdkVersion <= 10)
		{
	        addressField.setInputType(0);
	        lengthField.setInputType(0);
	        dataField.setInputType(0);
		}
		else
		{
		   	getWindow().setSoftInputMode (LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		   	try
		   	{
			   	// Any reflection failure here is printed and start-up continues.
			   	Method method = EditText.class.getMethod(
	    			      "setShowSoftInputOnFocus",
	    			      new Class[] { boolean.class });
			   	method.setAccessible(true);
			   	method.invoke(addressField, false);
			   	method.invoke(lengthField, false);
			   	method.invoke(dataField, false);
		   	}
		   	catch (NoSuchMethodException nsme)
		   	{
		   		nsme.printStackTrace();
		   	}
		   	catch (IllegalArgumentException e)
		   	{
		   		e.printStackTrace();
		   	}
		   	catch (IllegalAccessException e)
		   	{
		   		e.printStackTrace();
		   	}
		   	catch (InvocationTargetException e)
		   	{
		   		e.printStackTrace();
		   	}
		}
        
        memBankSpinner = findViewById(R.id.spinner_MemBank);
        //Create an ArrayAdapter using the string array and a default spinner layout
        memBankAdapter = ArrayAdapter.createFromResource(this, R.array.MemBank, android.R.layout.simple_spinner_item);
        //Specify the layout to use when the list of choices appears
        memBankAdapter.setDropDownViewResource(R.layout.spinner_layout);
        //Apply the adapter to the spinner
        memBankSpinner.setAdapter(memBankAdapter);
        // Position 1 is selected at start. MemBankSelectedListener fills the address and length
        // fields for whichever of positions 0 to 3 is chosen.
        memBankSpinner.setSelection(1);
        memBankSpinner.setOnItemSelectedListener(new MemBankSelectedListener(this));

        messageList = findViewById(R.id.listViewMessage);
        messages = new ArrayList();
        // The adapter holds a reference to messages; ReaderMessageHandler notifies it after its
        // clear(), so the cleared rows leave the displayed list at once.
        messageAdapter = new ArrayAdapter(this, R.layout.adapter, messages);
        
        messageList.setAdapter(messageAdapter);
        
		try
		{
			// A failure to create or open the reader is only printed, and onCreate carries on.
			reader = new ReaderMonitor();
			reader.setListener(this);
			reader.open(context);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		//disable buttons at first, will enable when headset is plugged.
        setButtonsEnabled(false);
        //start polling the reader status
		pollThread = new Thread(pollRunnable);
		pollThread.start();
    }

    /**
     * On create options menu.
     *
     * @param menu the menu
     * @return true, if successful
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * (@inheritdoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
    	// Set before the join so the poll loop's while condition ends it. The join then waits at
    	// most about one 500 ms sleep.
    	destroyed = true;

    	if(pollThread != null)
    	{
    		try
			{
				pollThread.join();
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
    	
		try
		{
			// Closed only after the poll thread has stopped, so that thread does not query a
			// closed reader.
			reader.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    	
		super.onDestroy();
    }
    
    /**
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While a Get EPC or Read Tag loop is running, the Back key is consumed so the activity
		// stays open. Otherwise default handling applies.
		return ((keyCode == KeyEvent.KEYCODE_BACK) && running) || super.onKeyDown(keyCode, event);
	}

	/**
     * On Options Item Selected
     *
     * @param item the menu item
     * @return true, if successful
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the About item is handled here. The superclass result is still returned for every
		// item.
		switch(item.getItemId())
    	{
    	case R.id.menu_About:
    		new AlertDialog.Builder(this)
    			.setTitle(R.string.about_title)
				.setMessage(R.string.about_msg)
				.setPositiveButton(R.string.ok_label, new AboutDialogListener(this))
    			.show();
    		break;
    	}
		return super.onOptionsItemSelected(item);
	}
}
