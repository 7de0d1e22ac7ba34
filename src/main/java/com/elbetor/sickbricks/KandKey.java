/*
 * Collects text input from the soft keyboard through one EditText that is reused and added over
 * the activity's content. The kernel polls it: getState runs listenKey on the UI thread and blocks
 * until the current text is read back, and KeyboardIsDone reports, once, that the user has
 * finished. setActivity must be called before any other method.
 */
package com.elbetor.sickbricks;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

class KandKey {

static KandActivity act;
static InputMethodManager inManager;
/**
 * Created once on first use, then cleared and shown again for later sessions.
 */
static EditText edit=null;
static boolean complete;
static boolean listening=false;
static boolean single_line=true;
	

static void setActivity(KandActivity a)
{ 
  act=a;
  inManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);

}
static void enableEdit()
{
  	if (edit == null) {
		edit = new EditText(act.getApplicationContext());
		edit.setOnEditorActionListener(new OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionID,
							KeyEvent e) {
						// A null event means the action came from the IME's action button rather
						// than from a key.
						boolean rc = false;
						if(e != null)
						{if (single_line==true && e.getKeyCode()==KeyEvent.KEYCODE_ENTER)
							rc=true;
						else  rc=false;
						}
						// Enter in single-line mode, or the IME's Done action, hides the keyboard
						// and the field and marks input complete. Only the Enter case returns true
						// to consume the event.
						if (actionID == EditorInfo.IME_ACTION_DONE || rc==true) {
							inManager.toggleSoftInput(0, 0);
							v.setVisibility(View.INVISIBLE);
							complete = true;
						}
						return rc;
					}
				});
		LayoutParams param;
		param = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// Added with full-parent size on top of the current content view.
		act.addContentView(edit, param);
	}
	else
	{
		edit.setText("");
		edit.setVisibility(View.VISIBLE);
	}

	edit.requestFocus();

	// toggleSoftInput both shows and hides, so its effect depends on the keyboard's current state.
	inManager.toggleSoftInput(0, 0);

}

static void listenKey()
{
if (!listening)
 {
	  enableEdit();
	  listening=true;
	  complete=false;
 }
}

static void SetSingleLineMode(boolean value)
{
single_line=value;	
}

static String getState()
{

	// Blocks the calling thread, so it must not be called from the UI thread, which is the thread
	// that runs t.
	ClassGetState t=new ClassGetState();
    // Appel enableEdit proprement.
    act.runOnUiThread(t);
	// wait
    while (t.str==null)
   { 
		try
		{
		  synchronized(t){if (t.str==null) t.wait();}
		}
		catch(Exception e){Log.e("KERNEL", "Keyboard Wait Excepton: "+e.getMessage());}
   }
     return t.str;
}


/**
 * Consumes completion once: it returns true a single time and resets listening, so the next
 * listenKey opens a new session.
 */
static boolean KeyboardIsDone()
{	boolean isdone=false;
	if (complete)
	{
		complete=false;
		listening=false;
		isdone=true; 		
	}
return isdone;	
}


private static class ClassGetState implements Runnable {
public String str = null;
@Override
public void run() {
	listenKey();
	// str is assigned before notify under t's lock, so a woken waiter sees the text.
	synchronized (edit) {
		str=String.valueOf(edit.getText());
	   // On a le texte, on peut reveiller le reste du processing Kernel.
	   synchronized (this)
	   {
		this.notify();
	   }
	}
}
}
}
