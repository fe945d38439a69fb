/*
 * Runs one engine search at a time on a background thread and reports its result back on the UI
 * thread. A single shared instance is used; engine() rebinds its activity and delegate on every
 * call. startThink marks the game as thinking, notifies the delegate, sets the lock and starts an
 * EngineThread; the thread stores the chosen move in _thinking_move, which move_() returns, and
 * then posts doneThinking. Nothing in this class clears the lock after a search; only unlockEngine
 * does.
 */
package eu.ixnoria.tjesgames;

import android.app.Activity;
import android.os.SystemClock;

import eu.ixnoria.tjesgameschess.JNI;

///////////////////////////////////////
public class Engine 
{
	public static Engine _engine;
	public static long _thinking_move;
	public static boolean _thinking=false;
	public static Engine sharedInstance()
	{
		if(_engine == null)_engine = new Engine();
		return _engine;
	}
	public static Engine engine(Activity act,EngineDelegate sender)
	{
		sharedInstance();
		_engine.activity = act;
		_engine.delegate = sender;
		return _engine;
	}
	public void startThink()
	{
		GameController.act = GameController.ACT_THINK;
		delegate.startThinking();
		
		lockEngine();
		
		EngineThread e = new EngineThread();
		// demoMode is copied when the thread starts, so changing it later does not affect a search
		// already running.
		e.demoMode = demoMode;
		e.start();
	}
	public void doneThinking()
	{
		delegate.doneThinking();
	}
	
	private Engine()
	{
		
	}
	public Activity activity;
	public EngineDelegate delegate;
	////
	public class EngineThread extends Thread
	{
		public boolean demoMode;
		public void run()
		{
			int st = JNI.Time();
			
			JNI.setAllowedTime();
			// The search returns an index into the move list; the move itself is read with
			// movelist after the clock swap.
			int _movelist_index = JNI.bruteForceSearch();
			
			if(JNI.gameClockIsRunning())JNI.gameClockSwap();
			
			_thinking_move = JNI.movelist(_movelist_index);
			if(demoMode)
			{
				// in demo mode each move takes at least two seconds
				int time = JNI.Time() - st;
				// Pads the search to 2000 time units: a 500-unit search sleeps 1500 more, and a
				// search that already took 2000 or more does not sleep.
				if((time=2000-time)>0)
				{
					SystemClock.sleep(time);
				}
			}
			// doneThinking runs on the UI thread through the shared instance, so it reaches
			// whichever delegate was bound most recently.
			activity.runOnUiThread(new Runnable(){public void run(){Engine._engine.doneThinking();}});
		}
	}
	public long move_(){return _thinking_move;}
	public boolean demoMode = false;
	////
	private int start_time;
	public  static boolean _stop_requested=false;
	
	public void lockEngine()
	{
		_thinking=true;
		// Clearing the stop flag here discards any stop requested before this search began.
		_stop_requested=false;
		
	}
	public void unlockEngine(){_thinking=false;}
    public boolean engineIsLocked(){return _thinking;}
	public void requestStop(){_stop_requested=true;}
	public boolean isStopRequested(){return _stop_requested;}
}
