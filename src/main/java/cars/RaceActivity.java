/*
 * Runs one timed remote-control session for a vehicle, either the "tank" or the default "buggy"
 * layout, chosen by `desc`. Touch buttons, pedals or phone tilt are turned into text control
 * packets of the form "A<dtc>B<dtc>C<wheel>D<extra>E<p1>F<p2>G<p3>…", which `udpClient` sends to
 * `ipcl`:`portcl`. A connection string, `conparam`, goes to `ipvid`:`portvid`. All control state
 * lives in public static strings that the handlers read and rewrite, so every packet carries the
 * latest drive, steering and switch values. `onCreate` wires the views and starts the session
 * timer. The first pre-draw pass completes `conparam` and opens the UDP link through `initRTSP`.
 * Crashes reported by `UDP_Server` cost coins, and `closeRace` posts the coin result, shuts down
 * UDP through `closeUDP` and resets the shared state.
 */
package cars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

public class RaceActivity extends Activity implements  SensorEventListener, UDP_Server.OnCrashListener {
	
	/**
	 * Views are public static fields, reassigned each time `onCreate` runs `initViews` and
	 * `initTank` or `initBuggy`, so static code such as `openUDP` and the anonymous handlers can
	 * reach them.
	 */
	public static RelativeLayout pedalGasR, pedalBrakeR;
	public static ImageView pedalGas, pedalBrake, beamLight, wheelSteer, previewRace, failure;
	public static ImageView race_tank_left, race_tank_right, race_tank_forward, race_tank_back, race_tank_fire;
	public static SeekBar wheelBar;
	public static TextView bonus_coins, race_tank_tilt;
	public static UDP_Client udpClient;
	public static Context c;
	SharedPreferences pref;
    Thread public_thread;
	
	private static String TAG = "RaceActivity";
	/**
	 * Track index from 0 to 2, drawn at random in `onCreate` and used by `onResume` to pick the
	 * soundtrack.
	 */
	private static int sw = 0;
	/**
	 * True while the session runs; `onSensorChanged` sends steering only while it is set, and
	 * `closeRace` clears it.
	 */
	private static boolean present = true;
	
	public static ProgressBar centerWait;
	public static DatagramSocket socket;
	public static UDP_Server udpServer;
	private static MediaPlayer myMediaPlayer;
	Animation animationTilt = null;
	public static ImageView tilt_device;
	
	private SensorManager sManager;
	private Sensor mSensor;
	/**
	 * Whether tilt steering is used: read from "pref2", then forced false when the device has no
	 * gyroscope.
	 */
	private Boolean sensor = true;
	/**
	 * `milisPrevSensor` limits tilt packets to one per 30 ms, `milisBonus` spaces coin bonuses at
	 * least 20 s apart, and `milisVidPrev` marks the last UDP open for the 5 s check in
	 * `videoFreezed`.
	 */
	public static Long milisPrev = 0l, milisPrevSensor = 0l, milisBonus = 0l, milisVidPrev = 0l;
	private Handler handler = new Handler();
	public static boolean onConnection = false;
	
	/**
	 * These strings are spliced verbatim into packets. `ipvid`/`portvid` address the endpoint that
	 * receives `conparam`, and `ipcl`/`portcl` the one that receives control packets. `p1` to `p3`
	 * are the switch fields E, F and G.
	 */
	public static String ipvid = "", ipcl = "", portvid="2001", portcl="1001", p1="0", p2="0", p3="0", p4="0", desc = "buggy";
	/**
	 * `dtc` is the current drive value, set to one of `dtcStop`, `dtcGo` or `dtcBack`, and `wheel`
	 * is the current steering value between `wheelLeft` and `wheelRight`. `seconds` is the session
	 * length; once `closeUDP` empties it, every touch handler ignores input. The first character
	 * of `extras` gates the headlight button.
	 */
	public static String dtc="50", wheel="50", extra="0", extras="0", dtcStop="50", dtcGo="61", dtcBack="26", wheelLeft="35", wheelRight="65", seconds="65", hash="";
	/**
	 * Prefix of the connection string. `initViews` resets it and the pre-draw listener appends the
	 * session fields once the preview is measured.
	 */
	public static String conparam="CN:/";
	
	private final int udpDelay=100;
	/**
	 * `coins` is the value last read from the coin display, and `coinsTarget` is where the
	 * count-up animation in `calcCoins` stops.
	 */
	Integer coins=0, coinsTarget=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		
		C.log("extras"+extras);
		// Short flag strings are replaced by fifteen zeros, so that `extras.charAt(0)` in
		// `initBuggy` cannot fail and the headlight button stays hidden.
		if (extras.length()<5){
			extras="000000000000000";
		}
		
		// Starting the bonus clock here means the first 50-coin bonus can only come more than 20 s
		// into the session.
		milisBonus = System.currentTimeMillis();
		
		c = this.getApplicationContext();
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		sensor = pref.getBoolean("pref2", true);
		
		sManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		mSensor = sManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		
		// Without a gyroscope the session falls back to button steering even when the tilt
		// preference is on.
		if(sManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)==null){
			sensor = false;
		}
		
		if (sensor){
            Toast.makeText(c, getResources().getString(R.string.usesensor), Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(c, getResources().getString(R.string.startriding), Toast.LENGTH_LONG).show();
        }
		
		// `desc` decides both the layout and which wiring method runs; each wiring method uses
		// view ids from its own layout, so the two must stay paired.
		if (desc.equals("tank")){
			setContentView(R.layout.activity_race_tank);
			initViews();
			initTank();
		}else{
			setContentView(R.layout.activity_race);
			initViews();
			initBuggy();
		}
		
		// The timer starts at once, so session time runs even before the UDP link is open.
		runTimer();
		
		// Must exist before the pre-draw listener fires, because `initRTSP` and `openUDP` send
		// through it.
		udpClient = new UDP_Client();
		
		// The preview's size is known only after layout, so the connection waits for the first
		// pre-draw pass.
		ViewTreeObserver vto = previewRace.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
			// Removing the listener first makes the connection string be built and sent once, not
			// on every frame.
			previewRace.getViewTreeObserver().removeOnPreDrawListener(this);

			Integer finalHeight = previewRace.getMeasuredHeight();
			Integer finalWidth = previewRace.getMeasuredWidth();
			
			// For example, with hash "abc", a 640×360 preview and speed preference 2, this gives
			// "CN:/abc/640/360/2/1/0/0/0"; it relies on `initViews` having reset the prefix to
			// "CN:/".
			conparam=conparam+hash+"/"+finalWidth+"/"+finalHeight+"/"+ pref.getInt("speed", 0)+"/1/0/0/0";
			initRTSP();
			return true;
		  }
		});
		
		Random rand = new Random();
		int min =0, max=2;
		// `nextInt(3) + 0` yields 0, 1 or 2, one value per track case in `onResume`.
		sw = rand.nextInt(max - min + 1) + min;
		
		// The tilt hint fades from 0.6 to fully transparent over 6 s, and the end callback then
		// removes it from layout.
		animationTilt = new AlphaAnimation((float) 0.6, 0);
		animationTilt.setDuration(6000);
		animationTilt.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				tilt_device.setVisibility(View.GONE);
			}
	    });
		
		// Assigned after the listener is created; the listener reads the field only when the
		// animation ends, by which time it is set.
		tilt_device= (ImageView)findViewById(R.id.tilt_device);
		
		if (sensor){
			tilt_device.setAnimation(animationTilt);
			C.log("ANIMATE");
			Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	      			      
	                    }
	                });
	            }
	        }, 2500);
		}else{
			tilt_device.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the UDP socket and server, subscribes this activity to crash reports, and then, on a
	 * background thread, sends the connection string, one control packet and, after 500 ms, the
	 * connection string again. It is called from the pre-draw listener and again from
	 * `videoFreezed` when reconnecting.
	 */
	private void initRTSP() {
		openUDP();
		udpServer.setOnCrashListener(this);
		
		Thread tl = new Thread(){
			@Override
			public void run() {
				// Gives this worker thread a Looper, which any Handler created by code called on
				// it would need.
				Looper.prepare();
				try {
					udpClient.send(conparam, ipvid, portvid);
					udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E1F3G5H7898700000", ipcl, portcl);
					// The half-second pause and repeated connection string give the video endpoint
					// a second copy, since UDP does not guarantee delivery.
					Thread.sleep(500);
					udpClient.send(conparam, ipvid, portvid);
					C.log("Reconnectng"+conparam);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		tl.start();
	}
	
	/**
	 * Static so it can be called without an instance. It replaces `socket` and `udpServer`, starts
	 * the server with `Server_aktiv` set, stamps `milisVidPrev`, and sends the connection string
	 * plus the current control packet twice. It needs `udpClient` to be non-null. A
	 * `SocketException` from the socket constructor skips everything after it, leaving the
	 * previous server in place.
	 */
	public static void openUDP(){ 
		try {
			socket = new DatagramSocket();
			udpServer = new UDP_Server();
			udpServer.Server_aktiv = true;
			udpServer.runUdpServer();
			// Resetting this stamp means `videoFreezed` will not trigger another reconnect for the
			// next 5 s.
			milisVidPrev = System.currentTimeMillis();
			udpClient.send(conparam, ipvid, portvid);
			udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
			udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
			
	    } catch (SocketException e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Binds the views common to both layouts and shows the wait spinner until `videoFreezed` hides
	 * it.
	 */
	private void initViews(){
		bonus_coins = (TextView)findViewById(R.id.bonus_coins);
		Typeface face = Typeface.createFromAsset(c.getAssets(), "AndrijType1.otf");
		bonus_coins.setTypeface(face);
		previewRace = (ImageView)findViewById(R.id.previewRace);
		wheelSteer = (ImageView)findViewById(R.id.wheelSteer);
		centerWait = (ProgressBar)findViewById(R.id.centerWait);
		centerWait.setVisibility(View.VISIBLE);
		// Reset here so that a repeated `onCreate` does not append the session fields twice.
		conparam="CN:/";
		
	}
	
	private void initTank(){
		race_tank_left = (ImageView)findViewById(R.id.race_tank_left);
		race_tank_right = (ImageView)findViewById(R.id.race_tank_right);
		race_tank_forward = (ImageView)findViewById(R.id.race_tank_forward);
		race_tank_back = (ImageView)findViewById(R.id.race_tank_back);
		race_tank_fire = (ImageView)findViewById(R.id.race_tank_fire);
		race_tank_tilt = (TextView)findViewById(R.id.race_tank_tilt);
		
		try{
			// `wheelCenter` returns the midpoint as an offset from `wheelLeft`, so adding
			// `wheelLeft` gives the absolute midpoint; for 35 and 65, the offset is 15 and `wheel`
			// becomes "50". A non-numeric limit falls back to "50".
			wheel = String.valueOf(wheelCenter(wheelLeft, wheelRight)+Integer.valueOf(wheelLeft));
		}catch(Exception e){
			wheel ="50";
		}
		
		// With tilt steering, the side buttons are made invisible and disabled, so only the sensor
		// steers.
		if (sensor){
			race_tank_right.setClickable(false);
			race_tank_right.setAlpha((float)0);
			race_tank_right.setEnabled(false);
			race_tank_left.setClickable(false);
			race_tank_left.setAlpha((float)0);
			race_tank_left.setEnabled(false);
		}else{
			race_tank_right.setClickable(true);
			race_tank_right.setAlpha((float)0.6);
			race_tank_left.setClickable(true);
			race_tank_left.setAlpha((float)0.6);
			race_tank_left.setEnabled(true);
			race_tank_right.setEnabled(true);
		}
		
		// Hold-to-drive: press sends `dtcGo`, release runs the freeze check and sends `dtcStop`.
		// Returning false passes each event on to the view's own handling.
		race_tank_forward.setOnTouchListener(new View.OnTouchListener() {
			
	        public boolean onTouch(View v, MotionEvent arg1) {
	        	// An empty `seconds` means `closeUDP` has already run, so input after the session
	        	// ends sends nothing.
	        	if (!seconds.equals("") ){
		        	if(arg1.getAction() == MotionEvent.ACTION_DOWN){
		        		race_tank_forward.setAlpha((float)0.6);
		        		dtc = dtcGo;
		        		udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		        	}
		            if(arg1.getAction() == MotionEvent.ACTION_UP){
		            	videoFreezed();
		            	dtc = dtcStop;
		            	race_tank_forward.setAlpha((float)0.3);
		            	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		            }
	        	}
	            return false;
	        }
	    });
		
		// Pressing sends `dtcBack`, a stop packet 100 ms later, then the current `dtc` at 200 ms.
		// The runnables read `dtc` when they run, so a release within 200 ms makes the last packet
		// a stop as well.
		race_tank_back.setOnTouchListener(new View.OnTouchListener() {
			
	        public boolean onTouch(View v, MotionEvent arg1) {
	        	if (!seconds.equals("") ){
		        	if(arg1.getAction() == MotionEvent.ACTION_DOWN){
		        		videoFreezed();
		        		race_tank_back.setAlpha((float)0.6);
		        		dtc = dtcBack;
		        		
		        		udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        			handler.postDelayed(new Runnable() {
	        				public void run() {
	        					udpClient.send("A"+dtcStop+"B"+dtcStop+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        				}
	        			}, 100);
	        			handler.postDelayed(new Runnable() {
	        				public void run() {
	        					udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        				}
	        			}, 200);
	        			
		        	}
		            if(arg1.getAction() == MotionEvent.ACTION_UP){
		            	dtc = dtcStop;
		            	race_tank_back.setAlpha((float)0.3);
		            	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		            }
	        	}
	            return false;
	        }
	    });
		
		race_tank_left.setOnTouchListener(new View.OnTouchListener() {
			
	        public boolean onTouch(View v, MotionEvent arg1) {
	        	if (!seconds.equals("") ){
		        	if(arg1.getAction() == MotionEvent.ACTION_DOWN){
	        			videoFreezed();
	        			race_tank_left.setAlpha((float)0.6);
	        			// Left pulse: steering is two thirds of `wheelLeft` by integer division
	        			// (35 gives 70/3 = 23). It is sent with the current drive, then with stop
	        			// at 100 ms, then at `wheelLeft` at 200 ms. The `wheel` field itself is
	        			// never changed.
	        			final String wheelLeftMin =String.valueOf(Integer.valueOf(wheelLeft)*2/3);
	        			udpClient.send("A"+dtc+"B"+dtc+"C"+wheelLeftMin+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        			handler.postDelayed(new Runnable() {
	        				public void run() {
	        					udpClient.send("A"+dtcStop+"B"+dtcStop+"C"+wheelLeftMin+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        				}
	        			}, 100);
	        			handler.postDelayed(new Runnable() {
	        				public void run() {
	        					udpClient.send("A"+dtc+"B"+dtc+"C"+wheelLeft+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        				}
	        			}, 200);
	        			
		        	}
		            // Release resends the unchanged `wheel` value, returning steering to the
		            // centre set in `initTank`.
		            if(arg1.getAction() == MotionEvent.ACTION_UP){
		            	race_tank_left.setAlpha((float)0.3);
		            	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		            }
	        	}
	            return false;
	        }
	    });
		
		race_tank_right.setOnTouchListener(new View.OnTouchListener() {
			
	        public boolean onTouch(View v, MotionEvent arg1) {
	        	if (!seconds.equals("") ){
		        	if(arg1.getAction() == MotionEvent.ACTION_DOWN){
	        			videoFreezed();
	        			race_tank_right.setAlpha((float)0.6);
	        			// Same three-step pulse as the left button, using two thirds of
	        			// `wheelRight` as the first steering value.
	        			final String wheelRightMin =String.valueOf(Integer.valueOf(wheelRight)*2/3);
	        			udpClient.send("A"+dtc+"B"+dtc+"C"+wheelRightMin+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        			handler.postDelayed(new Runnable() {
	        				public void run() {
	        					udpClient.send("A"+dtcStop+"B"+dtcStop+"C"+wheelRightMin+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        				}
	        			}, 100);
	        			handler.postDelayed(new Runnable() {
	        				public void run() {
	        					udpClient.send("A"+dtc+"B"+dtc+"C"+wheelRight+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        				}
	        			}, 200);
	        			
		        	}
		            if(arg1.getAction() == MotionEvent.ACTION_UP){
		            	race_tank_right.setAlpha((float)0.3);
		            	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		            }
	        	}
	            return false;
	        }
	    });
		
		// `p1` is the field sent as "E": 1 while held and 0 after release. The 100 ms stop packet
		// still carries `p1`=1 if the button is held.
		race_tank_tilt.setOnTouchListener(new View.OnTouchListener() {
			
	        public boolean onTouch(View v, MotionEvent arg1) {
	        	if (!seconds.equals("") ){
		        	if(arg1.getAction() == MotionEvent.ACTION_DOWN){
		        		videoFreezed();
		        		p1="1";
		        		race_tank_tilt.setAlpha((float)0.6);
		        		udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        			handler.postDelayed(new Runnable() {
	        				public void run() {
	        					udpClient.send("A"+dtcStop+"B"+dtcStop+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        				}
	        			}, 100);
		        	}
		            if(arg1.getAction() == MotionEvent.ACTION_UP){
		            	p1="0";
		            	race_tank_tilt.setAlpha((float)0.3);
		            	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		            }
	        	}
	            return false;
	        }
	    });
		
		// `p2` is the field sent as "F", following the same press, stop-pulse and release pattern
		// as the tilt button.
		race_tank_fire.setOnTouchListener(new View.OnTouchListener() {
			
	        public boolean onTouch(View v, MotionEvent arg1) {
	        	if (!seconds.equals("") ){
		        	if(arg1.getAction() == MotionEvent.ACTION_DOWN){
		        		videoFreezed();
		        		p2="1";
		        		race_tank_fire.setAlpha((float)0.6);
		        		udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        			handler.postDelayed(new Runnable() {
	        				public void run() {
	        					udpClient.send("A"+dtcStop+"B"+dtcStop+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        				}
	        			}, 100);
		        	}
		            if(arg1.getAction() == MotionEvent.ACTION_UP){
		            	p2="0";
		            	race_tank_fire.setAlpha((float)0.3);
		            	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		            }
	        	}
	            return false;
	        }
	    });
	}
	
	/**
	 * Wires the buggy layout: pedals for drive, optional side buttons for steering, and the
	 * headlight toggle.
	 */
	private void initBuggy(){
		pedalGas = (ImageView)findViewById(R.id.pedalGas);
		pedalBrake = (ImageView)findViewById(R.id.pedalBrake);
		beamLight = (ImageView)findViewById(R.id.beamLight);
		pedalGasR = (RelativeLayout)findViewById(R.id.pedalGasR);
		pedalBrakeR = (RelativeLayout)findViewById(R.id.pedalBrakeR);
		wheelBar = (SeekBar)findViewById(R.id.wheelBar);
		// The seek bar works in offsets from `wheelLeft`: for limits 35 and 65, progress is 15 and
		// max is 30.
		wheelBar.setProgress(wheelCenter(wheelLeft, wheelRight));
		wheelBar.setMax(Integer.valueOf(wheelRight)-Integer.valueOf(wheelLeft));
		failure = (ImageView)findViewById(R.id.failure);
		
		// The buggy layout reuses the tank side-button ids for button steering when tilt is off.
		race_tank_left = (ImageView)findViewById(R.id.race_tank_left);
		race_tank_right = (ImageView)findViewById(R.id.race_tank_right);
		
		wheel=String.valueOf(wheelCenter(wheelLeft, wheelRight)+Integer.valueOf(wheelLeft));
		if (!sensor){
			race_tank_right.setClickable(true);
			race_tank_right.setAlpha((float)0.6);
			race_tank_left.setClickable(true);
			race_tank_left.setAlpha((float)0.6);
			wheelSteer.setVisibility(View.GONE);
			
			race_tank_left.setOnTouchListener(new View.OnTouchListener() {
				
		        public boolean onTouch(View v, MotionEvent arg1) {
		        	if (!seconds.equals("") ){
			        	if(arg1.getAction() == MotionEvent.ACTION_DOWN){
		        			videoFreezed();
		        			race_tank_left.setAlpha((float)0.6);
		        			// Unlike the tank, this writes the shared `wheel` field, so pedal
		        			// packets sent while the button is held also carry the turned value.
		        			// For example, 35*2/6 = 11. The 100 ms runnable resends whatever
		        			// `wheel` holds at that moment.
		        			String wheelLeftMin = String.valueOf(Integer.valueOf(wheelLeft)*2/6);
		        			wheel =wheelLeftMin;
		        			udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		        			handler.postDelayed(new Runnable() {
		        				public void run() {
		        					udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		        				}
		        			}, 100);
			        	}
			            // Release recentres `wheel` and sends it now and again after 100 ms, in
			            // case the first datagram is lost.
			            if(arg1.getAction() == MotionEvent.ACTION_UP){
			            	race_tank_left.setAlpha((float)0.3);
			            	wheel = String.valueOf(wheelCenter(wheelLeft, wheelRight)+Integer.valueOf(wheelLeft));
			            	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
			            	handler.postDelayed(new Runnable() {
		        				public void run() {
		        					wheel = String.valueOf(wheelCenter(wheelLeft, wheelRight)+Integer.valueOf(wheelLeft));
		        					udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		        				}
		        			}, 100);
			            }
		        	}
		            return false;
		        }
		    });
			
			race_tank_right.setOnTouchListener(new View.OnTouchListener() {
				
		        public boolean onTouch(View v, MotionEvent arg1) {
		        	if (!seconds.equals("") ){
			        	if(arg1.getAction() == MotionEvent.ACTION_DOWN){
		        			videoFreezed();
		        			race_tank_right.setAlpha((float)0.6);
		        			// Uses the sum of both limits: for 35 and 65, (100)*2/6 = 33.
		        			String wheelRightMin =String.valueOf((Integer.valueOf(wheelRight)+Integer.valueOf(wheelLeft))*2/6);
		        			wheel=wheelRightMin;
		        			udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		        			handler.postDelayed(new Runnable() {
		        				public void run() {
		        					udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		        				}
		        			}, 100);
		        			
			        	}
			            if(arg1.getAction() == MotionEvent.ACTION_UP){
			            	race_tank_right.setAlpha((float)0.3);
			            	wheel = String.valueOf(wheelCenter(wheelLeft, wheelRight)+Integer.valueOf(wheelLeft));
			            	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
			            	handler.postDelayed(new Runnable() {
		        				public void run() {
		        					wheel = String.valueOf(wheelCenter(wheelLeft, wheelRight)+Integer.valueOf(wheelLeft));
		        					udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		        				}
		        			}, 100);
			            }
		        	}
		            return false;
		        }
		    });
	    }else{
	    	race_tank_right.setClickable(false);
			race_tank_right.setAlpha((float)0);
			race_tank_left.setClickable(false);
			race_tank_left.setAlpha((float)0);
	    }
		
		
		// Every touch event while the session runs, moves included, may grant a bonus, but
		// `bonusCoins` allows one at most every 20 s.
		pedalGas.setOnTouchListener(new View.OnTouchListener() {
			
	        public boolean onTouch(View v, MotionEvent arg1) {
	        	if (!seconds.equals("") ){
	        		bonusCoins();
		        	if(arg1.getAction() == MotionEvent.ACTION_DOWN){
		        		pedalGasR.setAlpha((float)0.7);
		        		dtc = dtcGo;
		        		udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		        	}
		            if(arg1.getAction() == MotionEvent.ACTION_UP){
		            	videoFreezed();
		            	dtc = dtcStop;
		            	pedalGasR.setAlpha((float)0.3);
		            	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);		
		            }
	        	}
	            return false;
	        }
	    });
		
		// Brake pulses the same way as the tank's back button: `dtcBack`, a stop at 100 ms, then
		// the current `dtc` at 200 ms.
		pedalBrake.setOnTouchListener(new View.OnTouchListener() {
			
	        public boolean onTouch(View v, MotionEvent arg1) {
	        	if (!seconds.equals("") ){
		        	if(arg1.getAction() == MotionEvent.ACTION_DOWN){
		        		videoFreezed();
		        		pedalBrakeR.setAlpha((float)0.7);
		        		dtc = dtcBack;
		        		
		        		udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        			handler.postDelayed(new Runnable() {
	        				public void run() {
	        					udpClient.send("A"+dtcStop+"B"+dtcStop+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        				}
	        			}, 100);
	        			handler.postDelayed(new Runnable() {
	        				public void run() {
	        					udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        				}
	        			}, 200);
	        			
		        	}
		            if(arg1.getAction() == MotionEvent.ACTION_UP){
		            	dtc = dtcStop;
		            	pedalBrakeR.setAlpha((float)0.3);
		            	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		            }
	        	}
	            return false;
	        }
	    });
		
		
		// The headlight button appears only when the first flag in `extras` is "1"; otherwise it
		// keeps the visibility set in the layout.
		if(String.valueOf(extras.charAt(0)).equals("1")){
			beamLight.setVisibility(View.VISIBLE);
		}
		
		beamLight.setOnTouchListener(new View.OnTouchListener() {
			
	        public boolean onTouch(View v, MotionEvent arg1) {
	        	if (!seconds.equals("") ){
		            if(arg1.getAction() == MotionEvent.ACTION_DOWN){
		            	// The on/off state is the alpha itself: 0.8f is stored and read back as
		            	// the same float, so the exact comparison tells the two states apart. Any
		            	// other starting alpha counts as off, so the first tap turns the light on.
		            	if(beamLight.getAlpha()==0.8f){
		            		beamLight.setAlpha((float)0.2);
		            		extra = "0";
		            		p2 = "0";
		            	}else{
		            		Toast.makeText(c, getResources().getString(R.string.headlight_on), Toast.LENGTH_SHORT).show();
		            		beamLight.setAlpha((float)0.8);
		            		extra = "1";
		            		p2 = "1";
		            	}
		            	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);		
		            }
	        	}
	            return false;
	        }
	    });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.race, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Restarts sensor steering and music each time the activity returns to the foreground.
	 */
	public void onResume() {
		super.onResume();
		present = true;
		// Sets four matrix entries to 1; each sensor event then overwrites the matrix through
		// `getRotationMatrixFromVector`.
		RaceActivity.mRotationMatrix[ 0] = 1;
        RaceActivity.mRotationMatrix[ 4] = 1;
        RaceActivity.mRotationMatrix[ 8] = 1;
        RaceActivity.mRotationMatrix[12] = 1;
	    if(pref.getBoolean("pref2", true) ){
	    	// 30000 µs asks for roughly 33 readings per second. Registration follows "pref2"
	    	// alone, not the gyroscope check made in `onCreate`.
	    	sManager.registerListener(this, sManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), 30000);
	    }
	    // A new player is created on every resume; `onPause` stops and releases it under the same
	    // "pref1" check.
	    if (pref.getBoolean("pref1", true)){
	    	switch (sw){
	    		case 0:
	    			myMediaPlayer = MediaPlayer.create(this, R.raw.extrad);
	    			break;
	    		case 1:
	    			myMediaPlayer = MediaPlayer.create(this, R.raw.fury);
	    			break;
	    		case 2:
	    			myMediaPlayer = MediaPlayer.create(this, R.raw.stop_myself);
	    			break;
	    	}
	    	myMediaPlayer.start();
	    }
	}
	
	/**
	 * Stops sensor callbacks and music and sets `C.justFinished`, so the flag is set whenever the
	 * activity leaves the foreground, not only when a session ends.
	 */
	public void onPause(){
	  if(pref.getBoolean("pref2", true) ){
	    sManager.unregisterListener(this);
	  }
	  C.justFinished=true;
	  super.onPause();
	  if(pref.getBoolean("pref1", true) ){
		  myMediaPlayer.stop();
		  myMediaPlayer.release();
	  }
	}
	
	public void onDestroy() {
		super.onDestroy();
		if(pref.getBoolean("pref1", true) ){
			myMediaPlayer.release();
		}
	}
	
	/**
	 * Back asks for confirmation; only "yes" ends the session through `closeRace`.
	 */
	public void onBackPressed() {
	    new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.leavegame)
	        .setMessage(R.string.leavegame2)
	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	closeRace();
	            }
	        })
	        .setNegativeButton(R.string.no, null)
	        .create()
	        .show();
	    
	}
	
	/**
	 * Ends the session from either the back dialog or the timer. `Integer.valueOf` parses the
	 * zero-padded display ("00070" gives 70). It then sends hash, coins and the stored login
	 * through `HttpUtils.query`, shuts down UDP and finishes.
	 */
	private void closeRace(){
		C.log("BONUS"+Integer.valueOf(bonus_coins.getText().toString()));
    	// Cleared first so that sensor events arriving during shutdown no longer send steering.
    	present=false;
    	HttpUtils.query(c, pref, "http://race-server.example:8082/getresults/"+hash+"/"+Integer.valueOf(bonus_coins.getText().toString())+"/"+pref.getString("login", "")+"/"+pref.getString("pass", "")+"/", TAG);
    	closeUDP();
    	finish();
	}
	
	/**
	 * Session timer: sleeps for `seconds` × 1000 ms ("65" gives 65000 ms), then calls `closeRace`
	 * on the UI thread. If `closeUDP` interrupts the sleep first, the exception is caught and
	 * `closeRace` is not called a second time.
	 */
	private void runTimer(){
		public_thread = new Thread() {
            public void run() {
        		Looper.prepare();  
                try {
                    Thread.sleep(Integer.valueOf(seconds) * 1000);
                    runOnUiThread(new Runnable() {
                        public void run() {
                        	closeRace();
                        }
                    });
                } catch (InterruptedException e) {
                	e.printStackTrace();
                }
            }
        };
        public_thread.start();
	}
	
	/**
	 * Order matters here. The server is flagged off and stopped, and the timer is interrupted.
	 * Switches, steering and drive are reset and a final stop packet is sent while addresses and
	 * limits are still set. Only then are those strings cleared; the empty `seconds` disables all
	 * touch handlers.
	 */
	private void closeUDP(){
		
		udpServer.Server_aktiv = false;
		
		if(public_thread.isAlive()){
			public_thread.interrupt();
		}
		
		udpServer.stop_UDP_Server();
		p1="0";
		p2="0";
		p3="0";
		p4="0";
		// Computed before `wheelLeft` and `wheelRight` are emptied, so the stop packet carries the
		// real centre.
		wheel=String.valueOf(wheelCenter(wheelLeft, wheelRight)+Integer.valueOf(wheelLeft));
		dtc=dtcStop;
		udpClient.send("A"+dtcStop+"B"+dtcStop+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
		ipvid = "";
		portvid = "";
		ipcl="";
		portcl="";
		wheelLeft="";
		wheelRight="";
		dtcBack="";
		dtcStop="";
		dtcGo="";
		seconds="";
		// Sets the flag on `QueueActivity` once the UDP session has been torn down.
		QueueActivity.justFinished=true;
	}

	/**
	 * Called on control presses. If more than 5 s have passed since `milisVidPrev`, it shows the
	 * spinner and reconnects on a new thread with a fresh client and `initRTSP`, whose `openUDP`
	 * resets the stamp. Otherwise it hides the spinner.
	 */
	private void videoFreezed(){
		if((System.currentTimeMillis()-milisVidPrev)>(5000)){
			centerWait.setVisibility(View.VISIBLE);
			
			Thread thread = new Thread() {
				@Override
	            public void run() {
					try {
						C.log("Reconnectng");
						udpClient = new UDP_Client();
						initRTSP();
					} catch (Error e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}else{
			centerWait.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the midpoint of the two limits as an offset from the static `wheelLeft`. Empty
	 * strings count as 0, and an empty `wheelLeft` is rewritten to "0", which keeps calls after
	 * `closeUDP` from throwing. Example: "35" and "65" give (100)/2 = 50, minus 35, which is 15.
	 * `Math.round` receives an already truncated int.
	 */
	public int wheelCenter (String wheelL, String wheelR){
		
		if (wheelLeft.length()==0){
			wheelLeft="0";
		}
		
		if (wheelL.length()==0){
			wheelL="0";
		}
		
		if (wheelR.length()==0){
			wheelR="0";
		}
		
		int s = Math.round((Integer.valueOf(wheelL)+Integer.valueOf(wheelR))/2);
		
		return s-Integer.valueOf(wheelLeft);
	}
	
	/**
	 * Scales by density relative to the 160 dpi baseline: 10 dp at 480 dpi gives 30 px.
	 */
	public static int convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int px = Math.round(dp*(metrics.densityDpi / 160f));
		return px;
	    
	}
	
	/**
	 * Grants at most one bonus per 20 s: the target becomes the displayed value plus 50 and the
	 * text is recoloured before counting up.
	 */
	private void bonusCoins(){
		Long milis =System.currentTimeMillis();
		if((milis-milisBonus)>20000){
			milisBonus = milis;
			coins=Integer.valueOf(bonus_coins.getText().toString());
			coinsTarget=coins+50;
			bonus_coins.setTextColor(getResources().getColor(R.color.coins));
			calcCoins();
		}
	}
	
	/**
	 * Counts the display up by one every 40 ms until it reaches `coinsTarget`, so a 50-coin bonus
	 * takes about 2 s. It rereads the text each step, so a crash penalty during the count lowers
	 * the base while the target stays the same.
	 */
	private void calcCoins(){
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	coins=Integer.valueOf(bonus_coins.getText().toString());
            	if ((coinsTarget-coins)>0){
            		bonus_coins.setText(coinsNice(""+(coins+1)));
            		calcCoins();
            	}
            }
        }, 40);
	}
	
	/**
	 * Left-pads with zeros to five characters ("7" becomes "00007"); strings of five or more
	 * characters are returned unchanged.
	 */
	private String coinsNice (String coins){
		String coinsF = "";
		
		for (int i=0;i<(5-coins.length());i++){
			coinsF=coinsF+"0";
		}
		
		return coinsF+coins;
	}
	
	/**
	 * A 16-element array gets the 4×4 form of the rotation matrix from
	 * `getRotationMatrixFromVector`; the array is static, so it is shared across instances.
	 */
	private static float[] mRotationMatrix = new float[16];
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType()==Sensor.TYPE_ROTATION_VECTOR 
				
				 && present){
			
			SensorManager.getRotationMatrixFromVector( mRotationMatrix, event.values );
	        // `event.values` is overwritten in place with azimuth, pitch and roll in radians, then
	        // converted to whole degrees, so index 1 is the pitch in degrees.
	        SensorManager.getOrientation(mRotationMatrix, event.values);
	        convertToDegrees(event.values);
	        
	        Long milis = System.currentTimeMillis();
	        if((milis-milisPrevSensor)>30){
		        
	        	// map the pitch angle onto the wheel range
				int sLim = 50;
	        	// Maps pitch linearly onto the steering range: 50° gives `wheelLeft`, −50° gives
	        	// `wheelRight`, and values beyond are clamped. Example with limits 35 and 65 and
	        	// pitch 10°: 50−10 = 40, aspect 0.3, 40×0.3 = 12, so steering is 47.
	        	int wheelMax = Integer.valueOf(wheelRight)-Integer.valueOf(wheelLeft);
	        	int wheelSMax = (int) (event.values[1]-sLim)*-1;
	        	float aspect = (float)wheelMax/100;
	        	
	        	if(wheelSMax<0){
	        		wheelSMax=0;
	        	}
	        	if(wheelSMax>100){
	        		wheelSMax=sLim*2;
	        	}
	        	// This local `wheel` shadows the field, so tilt steering never changes the shared
	        	// `wheel` value used by button and pedal packets.
	        	final Integer wheel = (int) (wheelSMax*aspect)+Integer.valueOf(wheelLeft);
	        	udpClient.send("A"+dtc+"B"+dtc+"C"+wheel+"D"+extra+"E"+p1+"F"+p2+"G"+p3+"H0I0J0K000000", ipcl, portcl);
	        	milisPrevSensor=milis;
	        }
	    }
	}

	/**
	 * Converts each radian value to degrees and rounds it to a whole number in place.
	 */
	private void convertToDegrees ( float[] vector ) {
        for ( int i = 0; i < vector.length; i++ ) {
            vector[ i ] = Math.round( Math.toDegrees( vector[ i ] ) );
        }
	}
	
	/**
	 * Called by `UDP_Server` on a crash. `Gavg` is not used here. A worker thread starts the sound
	 * and vibration and posts the warning animation and the coin penalty to the UI thread.
	 */
	@Override
	public void onCrash(final Integer Gavg) {
		Runnable runnable = new Runnable() {
			public void run() {
				
				// The warning image fades from opaque to 0.4 over 1.5 s, then hides and shows a
				// toast.
				final Animation animation = new AlphaAnimation((float) 1, (float) 0.4);
				animation.setDuration(1500);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						failure.setVisibility(View.GONE);
						Toast.makeText(c, getResources().getString(R.string.usesensor), Toast.LENGTH_SHORT).show();
					}
			    });
				
				// The warning is shown only when `failure` has been bound, which `initBuggy` does.
				if (failure!=null){
					runOnUiThread(new Runnable() {
						public void run() {
		                	failure.setVisibility(View.VISIBLE);
		                	failure.setAnimation(animation);
		                }
					});
				}
				// Each crash gets its own player, which releases itself on completion, separate
				// from the soundtrack player.
				MediaPlayer myMediaPlayer = MediaPlayer.create(c, R.raw.hit);
				myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				myMediaPlayer.start();
				vibrate();
				
				runOnUiThread(new Runnable() {
                    public void run() {
                    	coins=Integer.valueOf(bonus_coins.getText().toString());
                    	
                		// Deducts 50 coins only when at least 50 are shown ("00120" becomes
                		// "00070", while "00030" stays). The bonus clock is reset either way, so
                		// the next bonus waits another 20 s.
                		if (coins>=50){
                        	bonus_coins.setText(coinsNice(""+(coins-50)));
                        	bonus_coins.setTextColor(getResources().getColor(R.color.text_red));
                    	}
                		milisBonus = System.currentTimeMillis();
                    }
				});
			}
		};
			
		new Thread(runnable).start();
	}
	
	/**
	 * Two short pulses are requested back to back; `vibrate(long)` needs the VIBRATE permission.
	 */
	private void vibrate(){
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(150);
		v.vibrate(120);
	}
		
}
