package com.ralnovex.paynet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.ralnovex.paynet.PaynetApplication;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.DemoTransaction;
import com.ralnovex.paynet.entity.Transaction;
import com.ralnovex.paynet.entity.TransactionBase;
import com.ralnovex.paynet.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This is the activity (page) that is displayed to the client upon a 
 * billing transaction having been initiated within the application.
 * 
 * It's purpose is to capture a digital signature of the client's
 * approval for billing, together with a map of the current location.
 *
 */
public class ClientSignatureActivity extends MapActivity {
	private MapView mapView;
	private MapController mc;
	private GeoPoint p;
	private LocationManager lm;
	private LocationListener locationListener;
	private TransactionBase trans;
	
	private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mPaint;
    private Paint mBitmapPaint;
    private int width = 0;
    private int height = 200;
    private SignaturePad signaturePad;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clientsignature);
        
        // The width must be read before clearSignaturePad() below, because SignaturePad sizes its
        // bitmap from it. The height stays at the fixed 200 pixels.
        WindowManager winMgr = (WindowManager)getSystemService(WINDOW_SERVICE);
        width = winMgr.getDefaultDisplay().getWidth();
        
        String title = "Provide Your Signature Here";
        setTitle(String.format(getString(R.string.app_title), getString(R.string.app_name), title));
		
        //Retrieve the information from the transaction being performed 
        this.trans = (TransactionBase)getIntent().getExtras().getSerializable("trans");
        
		((Button)findViewById(R.id.signature_save)).setOnClickListener(new SaveListener(this));
		
        TextView amountTxt = (TextView)findViewById(R.id.signAmount);
        if(trans.getType().equals("SALE"))
        	amountTxt.setText("You will be charged $" + trans.getAmount());
        else
        	amountTxt.setText("You will be credited $" + trans.getAmount());
        		
      //Set up the map view
        mapView = (MapView) findViewById(R.id.mapView);
        mc = mapView.getController();  
        
        // Location updates are registered in onResume, which always follows onCreate.
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	locationListener = new MyLocationListener();
    	MapOverlay mapOverlay = new MapOverlay();
    	List<Overlay> listOfOverlays = mapView.getOverlays();
    	// Clearing first leaves the pin overlay as the only one drawn.
    	listOfOverlays.clear();
    	listOfOverlays.add(mapOverlay);        
    	mapView.invalidate();
        
        // mPaint is assigned just after this call. That is fine because the SignaturePad
        // constructor never reads it, and no draw pass runs before onCreate returns.
        clearSignaturePad();
        // Paints and such for drawing canvas
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(10);
        
        ((Button)findViewById(R.id.signature_clear)).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		clearSignaturePad();
        	}
        });
    }
    
    
    /**
     * Erases by replacing the pad with a new SignaturePad. Its constructor overwrites the shared
     * mBitmap, mCanvas and mPath, so earlier strokes are dropped.
     */
    private void clearSignaturePad() {
    	LinearLayout layout = (LinearLayout)findViewById(R.id.signlayout);
        layout.removeAllViews();
        signaturePad = new SignaturePad(this);
        layout.addView(signaturePad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        
        signaturePad.requestFocus();
    }
    
 	@Override
 	protected boolean isRouteDisplayed() {
 		return false;
 	} 	
 	

 	/**
 	 * Centers the satellite map on the given location.
 	 * @return the point the map was moved to
 	 */
 	private GeoPoint animateLoc(Location loc) {
 		// GeoPoint takes microdegrees. For example, latitude 40.5 becomes 40500000. The cast
 		// truncates any remaining fraction.
 		p = new GeoPoint((int)(loc.getLatitude()*1E6),(int)(loc.getLongitude()*1E6));
		mc.animateTo(p);
		mc.setZoom(18);
		mapView.setSatellite(true);
		
		mapView.invalidate();
		
		return p;
 	}
 	
 	/**
 	 * Make sure to remove the location listener that may be in operation.
 	 */
 	@Override
 	protected void onPause() {
 		super.onPause();
 		// Location updates stop whenever the activity is paused.
 		lm.removeUpdates(locationListener);
 	}
 	
 	/**
 	 * Location updates start here, and again when the activity comes back. GPS only, with a
 	 * minimum time and distance of 0, so every fix moves the map.
 	 */
 	@Override
 	protected void onResume() {
 		super.onResume();
 		lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0,0, locationListener);
 	}
 	
 	/**
 	 * Sets the result, stops location updates and closes the activity.
 	 */
 	private void finishUp() {
 		setResult(RESULT_OK);
 		lm.removeUpdates(locationListener);
 		finish();
 	}
 	
	
	/**
	 * Simple draw utility for handling the current location data
	 * 
	 */
	class MapOverlay extends com.google.android.maps.Overlay {
		@Override
		public boolean draw(Canvas canvas, MapView map, boolean shadow, long when) {
			// Until the first fix arrives, this falls back to the last known GPS location. Any
			// exception during that lookup shows the GPS message and skips the pin.
			TextView errorText = (TextView)ClientSignatureActivity.this.findViewById(R.id.mapErrorMessage);
			super.draw(canvas, map, shadow);
			
			//If we don't have the location yet, then ask for it.
			if(p == null) {
				try {
					 Location lastLoc = lm.getLastKnownLocation( LocationManager.GPS_PROVIDER);
					if (lastLoc != null) p = animateLoc(lastLoc);
					if(p == null) {
			 			errorText.setText("Your location is temporarily not available");
						return true;
					}
				} catch(Exception e) {
		 			errorText.setText("GPS is not enabled in your device");
					return false;
				}
			}
			
			Point screenPts = new Point();
			map.getProjection().toPixels(p, screenPts);
			errorText.setText("");
			
		    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pushpin);            
		    // The pin's left edge sits at the point, raised 50 pixels.
		    canvas.drawBitmap(bmp, screenPts.x, screenPts.y-50, null);         
		    return true;
		}
	}
	
	
	/**
	 * Listener for GPS location and map updates.
	 *
	 */
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				animateLoc(loc);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
    
	/**
	 * Listener for when the client has finished signing 
	 * the digital signature pad.
	 *
	 */
    private class SaveListener implements View.OnClickListener{
        final Activity activity;

		public SaveListener(Activity activity){
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
        	final PaynetApplication app = (PaynetApplication)activity.getApplication();
        	
            // Both captures use the pad's size: screen width by 200. The map is therefore cut to
            // its top-left 200 rows. PNG is lossless, so the quality value 75 has no effect.
            Bitmap bit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            signaturePad.draw(new Canvas(bit));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bit.compress(Bitmap.CompressFormat.PNG, 75, bytes);
            final byte[] signatureData = bytes.toByteArray();
            
            bit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mapView.draw(new Canvas(bit));
            bytes = new ByteArrayOutputStream();
            bit.compress(Bitmap.CompressFormat.PNG, 75, bytes);
            byte[] mapData = bytes.toByteArray();
        	
        	
        	// Demo transactions keep both images locally in the transaction's own row. The values
        	// are bound parameters, while the table and column names come from the entity.
        	if(trans instanceof DemoTransaction) { 
        		app.getDB().execSQL("update " + trans.getTableName() + " set " + trans.getSignatureImageColumn() + " = ? where " + trans.getIdentityColumnName() + " = ?",
        				new Object[] { signatureData, trans.getId() });
        		app.getDB().execSQL("update " + trans.getTableName() + " set " + trans.getMapImageColumn() + " = ? where " + trans.getIdentityColumnName() + " = ?",
        				new Object[] { mapData, trans.getId() });
            	finishUp();
        	} else {
			// Live transactions upload the username ("u"), the record number ("r"), and both
			// images under "uploaded[]", signature first and map second.
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("u", app.getLoggedInUsername());
			data.put("r", ((Transaction)trans).getRecordNumber());
			ArrayList<InputStream> ais = new ArrayList<InputStream>();
			ais.add(new ByteArrayInputStream(signatureData));
			ais.add(new ByteArrayInputStream(mapData));
			data.put("uploaded[]", ais);
			Util.invokeHttp(app, "syncSignatureMap.php", data, new PaynetHttpListener() {
				@Override
				public Activity getActivity() {
					return SaveListener.this.activity;
				}
				@Override
				public void processFailure(String s) {
				}
				@Override
				public void processResponse(String s) {
					String error = null;
					try {
						JSONTokener token = new JSONTokener(s);
						JSONObject obj = (JSONObject)token.nextValue();
						// A reply that is not an object, or that lacks "status" or "error", throws
						// here. The exception message then becomes the alert text.
						if(obj.getString("status").equals("success")) {
							// Success! Yay!
				 			app.handleSyncData(obj);
		                  	finishUp();
							return;
						}
						error = obj.getString("error");
					} catch(Exception e) { 
						e.printStackTrace();
						error = e.getMessage();
					}
					// If we reached here, we have an error
					if(error == null)
						error = "An unknown error occurred.";
					// Dismissing the alert finishes with RESULT_OK just as success does.
					new AlertDialog.Builder(this.getActivity()).setMessage(error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
		                  	finishUp();
						}
					}).show();
				}
			});
        	}
        }
    }
    
    
    /**
     * The signature pad. Finished strokes live in mBitmap; the stroke in progress lives in mPath
     * until the finger lifts.
     */
    public class SignaturePad extends View {

        /**
         * Moves shorter than 4 pixels on both axes are ignored, so jitter adds no segments.
         */
        private static final float TOUCH_TOLERANCE = 4;

        private float mX, mY;

        
        public SignaturePad(Context c) {
        	super(c);
            setFocusable(true);
            // The bitmap is screen width by 200 whatever the view's laid-out size, so strokes
            // outside it are not kept.
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath( mPath, mPaint);
        }

        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Curves through the previous point to the midpoint. For example, from (10,10) to
                // (20,14) the control point is (10,10) and the end is (15,12).
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        private void touch_up() {
            // Closes the curve at the last accepted point, then commits the stroke to the bitmap.
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Consuming every event keeps MOVE and UP events coming after DOWN.
            return true;
        }
        
        /**
         * Erases the signature.
         */
        @SuppressLint("WrongCall")
        public void clear() {
            onDraw(mCanvas);
            invalidate();
        }
        
    }


}
