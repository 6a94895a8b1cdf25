/*
 * A full-screen activity that hosts DemoGLSurfaceView and carries out native code's requests for
 * platform features. Native code drives it through the renderer's command polling: it opens the
 * image picker or the camera, opens URLs and rescans saved files, while renderText draws text into
 * a caller's buffer. Picker and camera results come back through onActivityResult, which hands
 * native code a file path or the "no select" marker and then requests a redraw. The static
 * myactivity and the display size fields are set in onCreate and read from elsewhere.
 */
package com.ralladex.PhotoViva;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ralladex.Utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PhotoViva extends Activity {
    private GLSurfaceView mGLView;
	/**
	 * Request codes that let onActivityResult tell picker results from camera results.
	 */
	private static final int GET_ALBUM_IMAGE = 27;
	private static final int GET_CAMERA_IMAGE = 28;
    public static PhotoViva myactivity;
    /**
     * The file URI the camera writes to; it is kept here because the result Intent is not read for
     * camera results.
     */
    private Uri cameraImageUri;
    private ByteBuffer dst;

    /**
     * The full display size in pixels, recorded at creation.
     */
    public static int dispsizex;
    public static int dispsizey;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("PhotoViva: ", "                                 onCreate start1");

        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        dispsizex = dm.widthPixels;
        dispsizey = dm.heightPixels;
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        mGLView = new DemoGLSurfaceView(this);
        // This is valid only because the view's constructor already called setRenderer. From here
        // on, frames are drawn only on request unless setAnim switches the mode.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        setContentView(mGLView);

        // Native code keeps a reference to this activity.
        Utils.nativeSaveThis(this);
        
        myactivity = this;

        Log.d("PhotoViva: ", "                                 onCreate finish");
    }

    @Override
    protected void onPause() {
        Log.d("PhotoViva: ", "                                 onPause start");
        // Pauses the GL view, and through it the native engine, before the activity itself.
        mGLView.onPause();
        super.onPause();
            Log.d("PhotoViva: ", "                                 onPause finish");
    }

    @Override
    protected void onResume() {
        Log.d("PhotoViva: ", "                                 onResume start");
        mGLView.onResume();
        super.onResume();
        Log.d("PhotoViva: ", "                                 onResume finish");
    }

    static {
        // Loads the native library when the class is initialised, so the Utils native methods can
        // bind before onCreate calls them.
        System.loadLibrary("PhotoVivaLib");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("PhotoViva: ", "                                 keycode:" + keyCode);
            // MENU, SETTINGS and SEARCH go to the GL view; every other key, BACK included, takes
            // the default Activity handling.
            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SETTINGS:
            case KeyEvent.KEYCODE_SEARCH:
                        return mGLView.onKeyDown(keyCode, event);
            }

            return super.onKeyDown(keyCode, event);
    }

    /**
     * Resolves a content URI to a file path through the media DATA column. If the query returns no
     * cursor, it falls back to the URI's own path; a null URI gives null.
     */
    public String newGetPath(Uri contentUri) {
    		  String imagePath = null;
    		  if (contentUri != null) {
    		    String[] proj = { MediaStore.Images.Media.DATA };
    		    Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
    		    if (cursor != null) {
    		      int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
    		      cursor.moveToFirst();
    		      imagePath = cursor.getString(columnIndex);
    		      cursor.close();
    		    } else
    		      imagePath = contentUri.getPath();
    		  }
    		  return imagePath;
    }
    
    /**
     * Does the same lookup through an activity-managed cursor, which is not closed here. It also
     * falls back to the URI path when the column value is null.
     */
    public String myGetPath(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        String result = null;

        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }
        if (result == null) {
            result = contentUri.getPath(); // CameraだとfileURIが返るのでgetPathで良い
        }

        return result;
    }

    public void onActivityResult(int requestCode, int resultCode, 
    		Intent imageReturnedIntent) { 
        Log.d("PhotoViva: ","get A\n");
    	// An album pick with no Intent, a non-OK result or no data URI sends "no select" with flag
    	// 0; a successful pick sends the resolved path with flag 1.
    	if (requestCode == GET_ALBUM_IMAGE) {
    		Log.d("PhotoViva: ","get B\n");
    		if(imageReturnedIntent == null || resultCode != RESULT_OK) {
    			Log.d("PhotoViva: ", "Album result not OK");
                Utils.nativeOpenImage("no select",0);
    		} else {
        		Log.d("PhotoViva: ","get C\n");
    			Log.d("PhotoViva: ", "alpha: Album result OK");
        		Uri selectedImageUri = imageReturnedIntent.getData();
        		if (selectedImageUri == null) {
        		    Log.d("PhotoViva: ","get D\n");
    			    Log.d("PhotoViva: ", "Selected Image Uri null");
                    Utils.nativeOpenImage("no select",0);
        		}
        		else {
        		    Log.d("PhotoViva: ","get E\n");
        		    Log.d("PhotoViva: ", "image path is "+myGetPath(selectedImageUri));
                    Utils.nativeOpenImage(myGetPath(selectedImageUri),1);
              
        			Log.d("PhotoViva: ", "beta: Album result OK");
        		}
        		Log.d("PhotoViva: ","get F\n");
    		}

    	    // The surface renders on demand, so a frame is requested for native code to show the
    	    // outcome.
    	    mGLView.requestRender();
    	}

    	if (requestCode == GET_CAMERA_IMAGE) {

    		if(resultCode == RESULT_OK) {
         		// The camera result is read from the URI saved in getCameraImage, not from the
         		// Intent.
         		if (cameraImageUri == null) {
        			Log.d("PhotoViva: ", "Camera Image Uri null");
                    Utils.nativeOpenImage("no select",0);
        		}
        		else {
        			Log.d("PhotoViva: ", "alpha: Camera result OK");
                    Utils.nativeOpenImage(myGetPath(cameraImageUri),1);
                    		
        			Log.d("PhotoViva: ", "beta: Camera result OK");
        		}
    		} else {
    			Log.d("PhotoViva: ", "Camera result not OK");
                Utils.nativeOpenImage("no select",0);
    		}


    	    mGLView.requestRender();
    	}
    }
    
    public void openURL(String urlstr){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstr));
        try{
            startActivity(intent);
        }catch(ActivityNotFoundException ex){
            Log.d("PhotiViva: ", "openurl [" + urlstr + "] FAILED: " + ex.toString());
        }
    }
    
    public void getAlbumImage(){
		Log.d("PhotoViva: ", "getAlbumImage 1");
		
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); 
		
		Log.d("PhotoViva: ", "getAlbumImage");

		// Wrapped in a chooser so the user picks the gallery app each time; the result comes back
		// under GET_ALBUM_IMAGE.
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), GET_ALBUM_IMAGE);
	}

    public void getCameraImage(){
    	Log.d("PhotoViva: ", "java: getCameraImage 1");

    	Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// Every capture reuses the same file name at the external storage root, and the file is
    	// created first if it is missing.
    	File photo = new File(Environment.getExternalStorageDirectory(),
    			"PHOTOVIVAcamerapic.jpg");

    	Log.d("PhotoViva: ", "getCameraImage");

    	try {
    		if (!photo.exists()) {
    			photo.createNewFile();
    		}
    	} catch(IOException e){
    		Log.d("PhotoViva: ", "file create failed");    		
    		// Without the file, the camera is not started, so no result reaches onActivityResult
    		// and native code is not notified.
    		return;
    	}

    	cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
    			Uri.fromFile(photo));

    	cameraImageUri = Uri.fromFile(photo);

    	Log.d("PhotoViva: ", "getCameraImage Start");    	
    	startActivityForResult(cameraintent, GET_CAMERA_IMAGE);
    }

    /**
     * Scans one file into the media store. The connection must be set with setScanner before
     * connect, because onMediaScannerConnected uses it, and the client disconnects itself when the
     * scan completes.
     */
    public class MyMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient {    

        private MediaScannerConnection _scanner = null;
        private final File _file;

        public MyMediaConnectorClient(File f) {
            _file = f;
        }

        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            _scanner.scanFile(_file.getAbsolutePath(), /*mime type*/null);
        }

        public void onScanCompleted(String path, Uri uri) {
        	Log.d("PhotoViva: ", "Finished scanning!");
            _scanner.disconnect();
        }

        public void setScanner(MediaScannerConnection s) {
            _scanner = s;
        }
    }

    /**
     * Called with the file path from an UpdateGallery command. The client needs the order used
     * here: client, connection, setScanner, then connect.
     */
    public void updateGallery(String file) {
    	Log.d("PhotoViva: ", "updategallery_new"+file);
        final File f = new File(file);
        final MyMediaConnectorClient client = new MyMediaConnectorClient(f);
        final MediaScannerConnection scanner = new MediaScannerConnection(this, client);
        client.setScanner(scanner);
        scanner.connect();
    }
    
    /**
     * Draws str into an x by y ALPHA_8 bitmap at baseline point (px, py) with text size r, then
     * copies the pixels into residentData. That array must be large enough for the bitmap's
     * pixels, e.g. 8192 bytes for 256 by 32. The background alpha is 0 and the text alpha is 255,
     * so each byte holds glyph coverage.
     */
    public ByteBuffer renderText(byte residentData[], int x, int y, String str, float r, float px, float py){  
        Bitmap bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ALPHA_8);

        Canvas canvas = new Canvas(bitmap);  
        bitmap.eraseColor(Color.argb(0,255,255,255));              // 背景色
      
        Paint textPaint = new Paint();
        textPaint.setTextSize(r);         // 文字サイズ  
        textPaint.setAntiAlias(true);      // アンチエイリアス
        textPaint.setARGB(255, 0, 0, 0);   // 文字色
        textPaint.setTypeface(Typeface.SANS_SERIF);       // サンセリフ   
        
        canvas.drawText(str, px, py, textPaint);  // 文字描画   

    	//テクスチャイメージバッファーをJavaレイヤーで取得			
        ByteBuffer dst = ByteBuffer.wrap(residentData);    	
    	// The copy fills residentData itself, since the buffer wraps that array. The bitmap is
    	// recycled right after because only the bytes are needed.
    	bitmap.copyPixelsToBuffer(dst);    	
    	bitmap.recycle();

        return dst;
    }
}
