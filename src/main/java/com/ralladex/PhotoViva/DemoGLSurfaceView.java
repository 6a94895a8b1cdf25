/*
 * An OpenGL ES 2.0 surface view that passes input and lifecycle events to its DemoRenderer. The
 * constructor picks an EGL config from a native config bitmask, installs the renderer and hands it
 * the default display and this view. Pause, resume, key and touch events arrive on the UI thread.
 * Each is wrapped in a Runnable given to queueEvent, so every renderer handler, and the native
 * calls behind it, runs on the GL thread in arrival order. Touch data is copied into new arrays
 * for each event, with times made relative to the first touch seen.
 */
package com.ralladex.PhotoViva;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.ralladex.Utils.Utils;

class DemoGLSurfaceView extends GLSurfaceView {
	private static DemoGLSurfaceView mainView;
	int count;
	int debug = 0;
	/**
	 * Down time of the first touch seen, in uptime milliseconds. Zero means unset; once set, it
	 * becomes the origin for all later touch times.
	 */
	long startmsec = 0;
	/**
	 * Down time of the latest gesture, relative to startmsec, passed on to handleActionDown.
	 */
	int idowntime;

	public DemoGLSurfaceView(Context context) {
		super(context);
		initView(context);
	}

	protected void initView(Context context) {
		// Both the client version and the config chooser must be set before setRenderer, which
		// starts the GL thread; GLSurfaceView rejects them after that.
		setEGLContextClientVersion(2);

		mRenderer = new DemoRenderer(context);
		int config = Utils.nativeGetConfig();
		// When the Z-buffer bit (value 2) is set, the view asks for 8 bits per RGBA channel, a
		// 16-bit depth buffer and no stencil; otherwise the view's default chooser stays in place.
		if ((config & CONFIG_ZBUFFER) != 0) {
			Log.d("PhotoViva: ", "Want Z buffer");
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		} else {
			Log.d("PhotoViva: ", "No Z buffer vman");
			Log.d("PhotoViva: ", "Verbose");
		}

		setRenderer(mRenderer);

		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
        // The renderer reads this display for metrics and rotation in onSurfaceChanged, and uses
        // the view to switch render mode and request frames.
        mRenderer.display = d;
        mRenderer.surfaceview = this;

		mainView = this;
	}
	
	
    public void onPause() {
        super.onPause();
        // Queued after super.onPause, so the native pause runs on the GL thread and not on the UI
        // thread.
        this.queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleOnPause();
            }});    	
    }
    
    public void onResume() {
        super.onResume();
        this.queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleOnResume();
            }});    	
    }

    /**
     * Logs one line per motion event, e.g. "event ACTION_MOVE[#0(pid 0)=120,340]". For
     * POINTER_DOWN and POINTER_UP it also shows the value taken from the high action bits.
     */
    private void dumpEvent(MotionEvent event) {
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
                "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_" ).append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid " ).append(
            		action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")" );
        }
        sb.append("[" );
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#" ).append(i);
            sb.append("(pid " ).append(event.getPointerId(i));
            sb.append(")=" ).append((int) event.getX(i));
            sb.append("," ).append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";" );
        }
        sb.append("]" );
        Log.d("PhotoViva: ",sb.toString());
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each of these four keys is consumed and mapped to a small integer code for the native
        // menu-key handler; any other key falls through to the default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            queueEvent(new Runnable(){
                public void run() {
                	mRenderer.handleOnMyKeyDown(3);
                }});
            return true;
        case KeyEvent.KEYCODE_SETTINGS:
            queueEvent(new Runnable(){
                public void run() {
                	mRenderer.handleOnMyKeyDown(1);
                }});
            return true;
        case KeyEvent.KEYCODE_BACK:
            queueEvent(new Runnable(){
                public void run() {
                	mRenderer.handleOnMyKeyDown(2);
                }});
            return true;
        case KeyEvent.KEYCODE_SEARCH:
        	queueEvent(new Runnable(){
        		public void run() {
        			mRenderer.handleOnMyKeyDown(4);
        		}});
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
      final int pointerNumber = evt.getPointerCount();
      final int ids[] = new int[pointerNumber];
      final float x[] = new float[pointerNumber];
      final float y[] = new float[pointerNumber];
      final int et[] = new int[pointerNumber];

      if (pointerNumber < 1)
          return true;
      
      // Times are made relative to the first touch so they fit in an int. For example, a first
      // down at 500000 ms sets startmsec to 500000, and a later gesture down at 500250 gives
      // idowntime 250.
      final long downtime = evt.getDownTime();
      if (startmsec == 0)startmsec = downtime;
      idowntime = (int) (downtime-startmsec);

      final int action = evt.getAction();
      final int actionCode = action & MotionEvent.ACTION_MASK;

      for (int i = 0; i < pointerNumber; i++) {
          ids[i] = evt.getPointerId(i);
          x[i] = evt.getX(i);
          y[i] = evt.getY(i);
          // Every pointer gets the same event time, because a MotionEvent carries one time for all
          // its pointers.
          et[i] = (int) (evt.getEventTime()-startmsec);            
      }

      // Pointer id for POINTER_DOWN and POINTER_UP, otherwise -1.
      final int action_pid = 
      	actionCode == MotionEvent.ACTION_POINTER_DOWN
      	|| actionCode == MotionEvent.ACTION_POINTER_UP ?
          		ids[action >> MotionEvent.ACTION_POINTER_ID_SHIFT] : -1;

      // action_pid comes from the pointer index in the action's high bits. For example, action
      // 0x0105 is POINTER_DOWN at index 1, which gives ids[1]. DOWN and UP pass ids[0] instead,
      // since it is the only pointer.
      switch (actionCode) {
          case MotionEvent.ACTION_DOWN:
        	   // The arrays are new for this event, so the queued Runnable reads exactly this
        	   // event's coordinates and times, however late it runs on the GL thread.
        	   queueEvent(new Runnable() {
           	  public void run() {
           		  mRenderer.handleActionDown(ids[0], ids, x, y, et, idowntime);
          		  }});          
               break;

          case MotionEvent.ACTION_UP:
        	  queueEvent(new Runnable() {
          	  public void run() {
          		  mRenderer.handleActionUp(ids[0], ids, x, y, et);
         		  }});          
              break;

          case MotionEvent.ACTION_POINTER_DOWN: {
              // Passes the id of the pointer that went down, as DOWN and UP pass the id in ids[0].
	       	  queueEvent(new Runnable() {
	           	  public void run() {
	           		  mRenderer.handleActionDown(action_pid,ids, x, y, et, idowntime);
          		  }});          
              break;
          }

          case MotionEvent.ACTION_POINTER_UP:  {
	       	  queueEvent(new Runnable() {
	           	  public void run() {
	           		  mRenderer.handleActionUp(action_pid,ids, x, y, et);
	          		  }});          
		      break;
          }

          // Cancel and move carry no single pointer id, so the renderer gets only the full arrays.
          case MotionEvent.ACTION_CANCEL:
	       	  queueEvent(new Runnable() {
	           	  public void run() {
	           		  mRenderer.handleActionCancel(ids, x, y, et);
	          		  }});          
              break;

          case MotionEvent.ACTION_MOVE:
	       	  queueEvent(new Runnable() {
	           	  public void run() {
	           		  mRenderer.handleActionMove(ids, x, y, et);
	          		  }});          
              break;

          default:
              break;
      }
      
	// Returning true for every event, handled or not, keeps the gesture's later events coming to
	// this view.
	return true;
	}
    
    DemoRenderer mRenderer;


    /**
     * Bit flags tested against Utils.nativeGetConfig(). Only CONFIG_ZBUFFER is checked in this
     * class, and the two zero-valued names stand for the absence of a bit.
     */
    static final int CONFIG_NOZBUFFER = 0;
    static final int CONFIG_SINGLEBUFFER = 0;
    static final int CONFIG_DOUBLEBUFFER = 1<<0;
    static final int CONFIG_ZBUFFER 	 = 1<<1;

}
