/*
 * Runs an archery scoring screen: it draws a target face on a bitmap, turns touches into Treffer
 * stored in a ScoreHolder, and saves or loads that holder as one line of Gson JSON in .ascj files.
 * onCreate picks the holder from the intent's URI, from the static ascFile, or builds a new one
 * when the static newHalf is true, then may fetch weather once, wires the buttons and defines the
 * redraw runnable r. Touch events update touchP and touch and post r, and ACTION_UP hands the
 * point to AddTreffer. The flags view, touch, saved and exit, plus ViewPasse, carry state between
 * the handlers, the redraw and the save dialogs. The statics isFita, newHalf, Name and ascFile are
 * read in onCreate, so they must be set before the activity starts.
 */
package com.garrivik.ascounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garrivik.ascounter.ScoreHolder.Passe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class MainActivity extends Activity 
{
	/**
	 * The score data being edited. A load replaces it whole, Save serializes it, and r reads it on
	 * every redraw.
	 */
	ScoreHolder sHolder;
	/**
	 * Chooses between two layouts: 6 Passen of 6 Treffer, or 10 Passen of 3 Treffer, as used by
	 * btnNext and by r. A load overwrites it from the file's isfita. Because it is static, new
	 * ScoreHolder(isFita) uses whatever value was left from before.
	 */
	public static boolean isFita = false;
	/**
	 * When true and the intent has no data, onCreate starts a fresh holder instead of reading
	 * ascFile. Every load path sets it back to false.
	 */
	public static boolean newHalf = false;
	public static String Name;
	public static String ascPath;
	public ScoreHolder.Weather Wetter;
	/**
	 * Progress dialog built by createDialog for each save. It is not cancelable, so only the save
	 * runnables close it through pd.cancel().
	 */
	Dialog pd;
	/**
	 * Created during instance construction on the main thread, so every redraw and save posted
	 * through it runs on the UI thread.
	 */
	Handler h = new Handler();
	Runnable r;
	ImageView iv;
	ImageButton btnDelete;
	ImageButton btnPrev;
	ImageButton btnNext;
	ImageButton PDF;
	ImageButton btnMenu;
	Paint yellow = new Paint();
	Paint white = new Paint();
	Paint black = new Paint();
	Paint text = new Paint();
	Paint blue = new Paint();
	Paint red = new Paint();
	Paint green = new Paint();
	Paint bmpP = new Paint();
	/**
	 * Last touch position in iv's coordinates, or null when no touch is pending. AddTreffer
	 * consumes it and resets it to null.
	 */
	Point touchP = null;
	/**
	 * Score for the current touch, computed by r from its distance to the centre: 11 stands for X
	 * and 0 for M.
	 */
	int ringzahl;
	/**
	 * The .ascj file of the current session. onCreate reads it when newHalf is false, and Save
	 * points it at the chosen name before writing.
	 */
	public static File ascFile;
	File fext = new File(Environment.getExternalStorageDirectory() + "/ArcheryScoreCounter/");
	/**
	 * True only when there is an active network that reports itself connected. A null NetworkInfo,
	 * meaning no network, gives false.
	 */
	public boolean isOnline() 
	{
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
	/**
	 * Builds the borderless, non-cancelable progress dialog. The message and the spinner animation
	 * are applied in the show listener, which runs once the dialog's views exist.
	 */
	Dialog createDialog(final String Message)
	{
		final Dialog dialog = new Dialog(MainActivity.this,R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progressdialog);
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogd)
            {
                final ImageView iv = (ImageView) dialog.findViewById(R.id.spinnerprogress);
                TextView tv = (TextView) dialog.findViewById(R.id.txtDialog);
                tv.setText(Message);
                Animation a = AnimationUtils.loadAnimation(MainActivity.this.getBaseContext(), R.anim.spinner_holo_light);
                // The 10000 ms run is cut into 120 equal frames by the interpolator below, so the
                // spinner jumps about every 83 ms instead of turning smoothly.
                a.setDuration(10000);
                a.setInterpolator(new Interpolator() 
                {
                	private final int frameCount = 120;

                	@Override
                	public float getInterpolation(float input) 
                	{
                		// Rounds progress down to the nearest 1/120 step: input 0.504 gives
                		// floor(60.48)/120 = 0.5.
                		return (float)Math.floor(input * frameCount) / frameCount;
                	}
                });
                iv.startAnimation(a);
            }});
            dialog.setCancelable(false);
            return dialog;
	}
	/**
	 * Maps a URL's file extension to a MIME type through the platform table. It returns null when
	 * the extension is not in that table.
	 */
	public static String getMimeType(String url) 
	{
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) 
	    {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}
	/**
	 * Reverse-geocodes the location and uses only the first result, formatted as locality,country.
	 * "Not Found" is returned when there are no results or the lookup throws IOException.
	 */
	String GetCity(Location loc)
	{
		String cityName = "Not Found";
		Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
		try 
		{
			List<Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (addresses.size() > 0) 
			{
				cityName = addresses.get(0).getLocality() + "," + addresses.get(0).getCountryName();
				System.out.println(cityName);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return cityName;
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			// Creates the save directory up front; a failure is only logged.
			fext.mkdirs();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		Intent intent = getIntent();
	    Uri data = intent.getData();
	    if (data != null)
	    {
	    	// Any URI whose text contains "content" takes this path. The stream is copied into
	    	// temp.ascj in the cache, so ascFile ends up pointing at a plain file.
	    	if(data.toString().contains("content"))
	    	{
	    		try
	    		{
		    		InputStream in = getContentResolver().openInputStream(data);
		    		File fout = new File(getCacheDir().getPath() + "/temp.ascj");
		    		FileOutputStream fos = new FileOutputStream(fout);
		    		// available() may report less than the whole file, so the stream is read to its end.
		    		byte[] b = new byte[4096];
		    		int n;
		    		while ((n = in.read(b)) != -1)
		    		{
		    			fos.write(b, 0, n);
		    		}
		    		in.close();
		    		fos.flush();
		    		fos.close();
		    		newHalf = false;
		    		ascFile = fout;
		    		InputStream instream;
		    		instream = new FileInputStream(fout);
				    if (instream != null) 
				    {
				    	InputStreamReader inputreader = new InputStreamReader(instream);
				    	BufferedReader buffreader = new BufferedReader(inputreader);
				    	Gson gs = new Gson();
				        // Only the first line is read, which works because Save writes the JSON
				        // with no line breaks. For an empty file fromJson returns null, and the
				        // next line then throws into the catch below.
				        String s = buffreader.readLine();
				        buffreader.close();
				        sHolder = gs.fromJson(s, ScoreHolder.class);
				    }
				    // Loaded data matches its file, so it counts as saved. Setting ViewPasse to
				    // passen.length together with view = true makes the first redraw show every
				    // Treffer.
				    saved = true;
				    isFita = sHolder.isfita;
				    ViewPasse = sHolder.passen.length;
				    view = true;
	    		}
	    		catch(Exception e)
	    		{
	    			Toast.makeText(MainActivity.this, "Laden fehlgeschlagen. Datei fehlerhaft.", Toast.LENGTH_LONG).show();
	    			sHolder = new ScoreHolder(isFita);
	    			e.printStackTrace();
	    		}
	    	}
	    	else
	    	{
	    		File f = new File(data.getPath());
	    		// A file URI is opened directly, but only when the name contains ".ascj".
	    		if (f.getName().contains(".ascj"))
	    		{
	    			newHalf = false;
	    			ascFile = f;
	    			try
	    			{
		    		  	InputStream instream;
						instream = new FileInputStream(ascFile);
				    if (instream != null) 
				    {
				    	InputStreamReader inputreader = new InputStreamReader(instream);
				    	BufferedReader buffreader = new BufferedReader(inputreader);
				    	Gson gs = new Gson();
				        String s = buffreader.readLine();
				        buffreader.close();
				        sHolder = gs.fromJson(s, ScoreHolder.class);
				    }
				    isFita = sHolder.isfita;
				    ViewPasse = sHolder.passen.length;
				    saved = true;
				    view = true;
	    			}
					catch (Exception e)
					{
						Toast.makeText(MainActivity.this, "Laden fehlgeschlagen. Datei fehlerhaft.", Toast.LENGTH_LONG).show();
						sHolder = new ScoreHolder(isFita);
		    			e.printStackTrace();
					} 
	    		}
	    	}
	    }
	    else
	    {
	    	// Without intent data the static fields decide: either a new holder stamped with the
	    	// current date, Name and Wetter, or a reload of ascFile from the previous screen.
	    	if (newHalf)
	    	{
	    		sHolder = new ScoreHolder(isFita);
	    		sHolder.Datum = new Date();
	    		sHolder.Name = Name;
	    		sHolder.Wetter = Wetter;
	    	}
	    	else
	    	{
	    		try
	    		{
	    		  	InputStream instream;
					instream = new FileInputStream(ascFile);
			    if (instream != null) 
			    {
			    	InputStreamReader inputreader = new InputStreamReader(instream);
			    	BufferedReader buffreader = new BufferedReader(inputreader);
			    	Gson gs = new Gson();
			        String s = buffreader.readLine();
			        buffreader.close();
			        sHolder = gs.fromJson(s, ScoreHolder.class);
			    }
			    isFita = sHolder.isfita;
			    ViewPasse = sHolder.passen.length;
			    saved = true;
			    view = true;
	    			}
				catch (Exception e)
				{
					Toast.makeText(MainActivity.this, "Laden fehlgeschlagen. Datei fehlerhaft.", Toast.LENGTH_LONG).show();
					sHolder = new ScoreHolder(isFita);
	    			e.printStackTrace();
				} 
		    }
	    }
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Receives the single location fix requested below. It stores the fix in location for the
		// background task and starts the weather lookup.
		final LocationListener locationListener = new LocationListener() 
		{
			public void onLocationChanged(Location loca) 
		    {
		    	location = loca;
				// The request and the geocoder block, so they run in the background; the weather
				// is handed back on the main thread.
				new AsyncTask<Void, Void, ScoreHolder.Weather>()
				{
					@Override
					protected ScoreHolder.Weather doInBackground(Void... params)
					{
						try
						{
							// StrictMode.setThreadPolicy affects only the calling thread, so this
							// lifts the thread checks just for this worker, on API levels above 9.
							if (Build.VERSION.SDK_INT > 9) {
								StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
								StrictMode.setThreadPolicy(policy); }
							WeatherHttpClient w = new WeatherHttpClient();
							// The coordinates are sent as a lat/lon query string through the
							// parameter named city.
							String city = "lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
							return JSONWeatherParser.getWeather(w.getWeatherData(city), GetCity(location));
						}
						catch (JSONException e) 
						{
							e.printStackTrace();
							// Only JSONException is caught here, and it yields null, which
							// onPostExecute ignores.
							return null;
						}
					}
					@Override
					protected void onPostExecute(ScoreHolder.Weather we)
					{
						if (we == null)
							return;
						// Runs on the main thread, so replacing Wetter cannot overlap with a
						// redraw or a save.
						sHolder.Wetter = we;
						Toast.makeText(MainActivity.this, "Wetterdaten aktualisiert", Toast.LENGTH_LONG).show();
					}
				}.execute();
		    }
		    public void onStatusChanged(String provider, int status, Bundle extras) {}
		    public void onProviderEnabled(String provider) {}
		    public void onProviderDisabled(String provider) {}
		};
		// Weather is fetched automatically only when the holder has none, the device is online and
		// the AutoWeather preference (default false) is on. A null looper delivers the callback on
		// this thread's looper.
		boolean pref = prefs.getBoolean("AutoWeather", false);
		if(sHolder.Wetter == null && isOnline() && pref)
		{
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
		}
		else
		{
			// If the holder already has weather, nothing is said; otherwise the toast tells
			// whether the preference or the connection blocked the fetch.
			if(sHolder.Wetter == null)
			{
				if(!pref)
					Toast.makeText(MainActivity.this, "Wetterdaten nicht aktualisiert. Wenn gewünscht in den Einstellungen aktivieren.", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(MainActivity.this, "Wetterdaten nicht aktualisiert. Keine Datenverbindung vorhanden.", Toast.LENGTH_LONG).show();
			}
		}
		// Window features must be requested before setContentView, which happens further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		bmpP.setAlpha(255);
		yellow.setARGB(255, 243, 209, 85);
		white.setARGB(255, 255, 255, 255);
		black.setARGB(255, 0, 0, 0);
		text.setARGB(255, 255, 255, 255);
		// Size of the score and heading text drawn at the foot and top of the bitmap.
		text.setTextSize(32);
		blue.setARGB(255, 40, 120, 255);
		red.setARGB(255, 255, 0, 0);
		green.setARGB(255, 0, 255, 0);
		setContentView(R.layout.activity_main);
		// This iv is the layout's drawing surface. Its size sets the target's scale, and r
		// replaces its background on each redraw.
		iv = ((ImageView)findViewById(R.id.spinnerprogress));
		btnDelete = ((ImageButton)findViewById(R.id.imageButton1));
		btnPrev = ((ImageButton)findViewById(R.id.btnPrev));
		btnNext = ((ImageButton)findViewById(R.id.btnNext));
		btnMenu = ((ImageButton)findViewById(R.id.btnMenu));
		btnMenu.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,R.style.DialogTheme);
				builder.setTitle("Menü");
				final String[] fArray = { "Speichern", "Wetterinfos aktualisieren", "Wetterinfos anzeigen" };
				builder.setItems(fArray, new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int which) 
				    {
				    	// Item 0 saves, item 1 refreshes the weather after a confirmation, and the
				    	// remaining item shows the stored weather.
				    	switch (which)
				    	{
				    	case 0:
				    		// A save from the menu keeps the screen open, even after a save from
				    		// the back key was cancelled.
				    		exit = false;
				    		Save();
				    		break;
				    	case 1:
				    		AlertDialog.Builder alertD = new AlertDialog.Builder(MainActivity.this,R.style.DialogTheme); 
							alertD.setTitle("Achtung");
							alertD.setMessage("Gespeicherte Wetterinformationen werden Überschrieben.\nWirklich fortfahren?");
							alertD.setPositiveButton("Ja", new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									if(isOnline())
									{
										locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
									}
									else
									{
										Toast.makeText(MainActivity.this, "Wetterdaten nicht aktualisiert. Keine Datenverbindung vorhanden.", Toast.LENGTH_LONG).show();
									}
									// The refresh marks the data unsaved even when offline, so the
									// back key will still ask whether to save.
									saved = false;
								}
							});
							alertD.setNegativeButton("Nein", new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
						
								}
							});
							alertD.show();
				    		break;
				    	default:
				    		if (sHolder.Wetter != null)
				    		{
				    			 AlertDialog.Builder abuilder = new AlertDialog.Builder(MainActivity.this,R.style.DialogTheme);
				    			 abuilder.setTitle("Wetter");
				    			 abuilder.setMessage(sHolder.Wetter.GetReadable());
				    			 AlertDialog salertDialog = abuilder.create();
				    			 salertDialog.show();
				    		}
				    		else
				    			Toast.makeText(MainActivity.this, "Keine Wetterdaten Vorhanden.", Toast.LENGTH_LONG).show();
				    		break;
				    	}
				    }
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
		btnDelete.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// view = false sends the redraw down the live path, which works out ViewPasse
				// again from the new TrefferCount.
				sHolder.DelTreffer();
				view = false;
				saved = false;
				h.postDelayed(r, 100);
			}
		});
		btnPrev.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Browsing stops at the first Passe, index 0.
				if (ViewPasse != 0)
				{
					ViewPasse--;
				}
				view = true;
				h.postDelayed(r, 100);
			}
		});
		btnNext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The upper bound, 6 or 10, is one past the last "Passe n von 6/10" heading. When
				// ViewPasse equals sHolder.passen.length, r shows every Treffer and the overall
				// heading.
				if (isFita)
				{
					if (ViewPasse < 6)
					{
						ViewPasse++;
					}
				}
				else
				{
					if (ViewPasse < 10)
					{
						ViewPasse++;
					}
				}
				view = true;
				h.postDelayed(r, 100);
			}
		});
		// Redraws the whole screen from scratch: target, Treffer markers, optional zoom inset and
		// score text. It runs on the Handler and always makes new bitmaps, so it is safe to post
		// any number of times.
		r = new Runnable()
		{
			public void run()
			{
				// The zoom inset is a square a quarter of iv's height on each side, and it is
				// copied into the top-left corner of the main bitmap.
				Bitmap bmpZ = Bitmap.createBitmap(iv.getHeight() / 4, iv.getHeight() / 4, Config.ARGB_8888);
				Bitmap bmp = Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Config.ARGB_8888);
				Point center = new Point(iv.getWidth() / 2, iv.getHeight() / 2);
				Canvas cv = new Canvas(bmp);
				Canvas cvZ = new Canvas(bmpZ);
				Paint whiteText = new Paint();
				Paint blackText = new Paint();
				whiteText.setARGB(255,255,255,255);
				blackText.setARGB(255,0,0,0);
				whiteText.setTextAlign(Align.CENTER);
				whiteText.setTextSize(70);
				blackText.setTextAlign(Align.CENTER);
				blackText.setTextSize(70);
				blackText.setStyle(Style.STROKE);
				blackText.setStrokeWidth(5F);
				// Eleven rings are drawn from the outside in, each as a black disc 2 px larger and
				// then the fill, so smaller discs cover larger ones. The unit is integer
				// center.x/11: a width of 720 gives center.x 360, unit 32 and an outer radius of
				// 352. Rings 11 and 10 are white, 9 and 8 black, 7 and 6 blue, 5 and 4 red, and 3
				// to 1 yellow.
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 11) + 2), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 11)), white);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 10) + 2), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 10)), white);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 9) + 2), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 9)), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 8) + 2), white);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 8)), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 7) + 2), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 7)), blue);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 6) + 2), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 6)), blue);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 5) + 2), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 5)), red);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 4) + 2), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 4)), red);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 3) + 2), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 3)), yellow);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 2) + 2), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11 * 2)), yellow);
				cv.drawCircle(center.x, center.y, ((center.x / 11) + 2), black);
				cv.drawCircle(center.x, center.y, ((center.x / 11)), yellow);
				cv.drawCircle(center.x, center.y, 10, yellow);
				cv.drawLine(center.x, center.y + 7, center.x, center.y - 7, black);
				cv.drawLine(center.x + 7, center.y, center.x - 7, center.y, black);
				// view is true right after browsing or loading. This branch shows stored Treffer
				// only: either those of ViewPasse or, when ViewPasse equals passen.length, all of
				// them.
				if (view)
				{
					if (sHolder != null)
					{
						if (ViewPasse == sHolder.passen.length)
						{
							for (Passe p:sHolder.passen)
							{
								if (p != null)
								{
									for (Passe.Treffer t:p.treffer)
									{
										if (t != null)
										{
											// Treffer store percentages of iv's width. The added
											// (height - width)/2 centres the square target
											// vertically, the reverse of AddTreffer. With width
											// 720, height 1200 and cordY 50, this gives 360 + 240
											// = 600, which is center.y.
											cv.drawCircle((int)(t.cordX / 100d * iv.getWidth()), ((int)(t.cordY / 100d * iv.getWidth())) + ((iv.getHeight() - iv.getWidth()) / 2), 11, black);
											cv.drawCircle((int)(t.cordX / 100d * iv.getWidth()), ((int)(t.cordY / 100d * iv.getWidth())) + ((iv.getHeight() - iv.getWidth()) / 2), 9, white);
										}
									}
								}
							}
							view = true;
						}
						else
						{
							final int passe;
							// A negative ViewPasse is read as the first Passe.
							if (ViewPasse < 0)
							{
								passe = 0;
							}
							else
							{
								passe = ViewPasse;
							}
							Passe p = sHolder.passen[passe];
							if (p != null)
							{
								for (Passe.Treffer t:p.treffer)
								{
									if (t != null)
									{
										Point pp = new Point((int)(t.cordX / 100d * iv.getWidth()), (int)(t.cordY / 100d * iv.getWidth() + ((iv.getHeight() - iv.getWidth()) / 2d)));
										cv.drawCircle(pp.x, pp.y, 11, black);
										cv.drawCircle(pp.x, pp.y, 9, white);
									}
								}
							}
						}
					}
					// view is consumed by one redraw, so the next touch or deletion redraw goes
					// back to the live path.
					view = false;
				}
				else
				{
					// The zoom inset is drawn only while a finger is down and the overall view is
					// not selected.
					if (touch)
					{
						if (touchP != null)
						{
							if (ViewPasse != sHolder.passen.length)
							{
								int scale = center.x * 2;
								// scale*2/center.x is 4 and scale/center.x is 2, so Zcenter1 =
								// 2*(center - touch) + inset/2, a target twice as large with the
								// touched spot in the inset's middle. With center (360,600), touch
								// (400,600) and a 300 px inset, Zcenter1 is (70,150), and the
								// touch maps to 70 + 2*40 = 150.
								Point Zcenter = new Point(center.x - touchP.x + (bmpZ.getWidth() / (scale * 2 / center.x)), center.y - touchP.y + (bmpZ.getHeight() / (scale * 2 / center.x)));
								Point Zcenter1 = new Point(Zcenter.x *scale/ center.x, Zcenter.y *scale/ center.x);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 11) + 2), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 11)), white);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 10) + 2), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 10)), white);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 9) + 2), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 9)), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 8) + 2), white);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 8)), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 7) + 2), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 7)), blue);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 6) + 2), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 6)), blue);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 5) + 2), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 5)), red);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 4) + 2), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 4)), red);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 3) + 2), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 3)), yellow);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 2) + 2), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11 * 2)), yellow);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11) + 2), black);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, ((scale / 11)), yellow);
								cvZ.drawCircle(Zcenter1.x, Zcenter1.y, 10, yellow);
								// A black ring of radius 22 and a white disc of radius 18 (drawn
								// after the crosshair) mark the touched spot, twice the size of
								// the 11/9 px Treffer markers.
								cvZ.drawCircle(bmpZ.getWidth() / 2, bmpZ.getHeight() / 2, (scale * 11) / center.x, black);
								// The three-pixel-wide crosshair lines stop at a margin of 3% of
								// iv's height from the inset edges.
								int margin = (int)(iv.getHeight() * 0.03);
								cvZ.drawLine(bmpZ.getWidth() / 2 - 1, margin, bmpZ.getWidth() / 2 - 1, bmpZ.getHeight() - margin, black);
								cvZ.drawLine(bmpZ.getWidth() / 2, margin, bmpZ.getWidth() / 2, bmpZ.getHeight() - margin, black);
								cvZ.drawLine(bmpZ.getWidth() / 2 + 1, margin, bmpZ.getWidth() / 2 + 1, bmpZ.getHeight() - margin, black);
								cvZ.drawLine(margin , bmpZ.getHeight() / 2 - 1, bmpZ.getWidth() - margin, bmpZ.getHeight() / 2 - 1, black);
								cvZ.drawLine(margin , bmpZ.getHeight() / 2, bmpZ.getWidth() - margin, bmpZ.getHeight() / 2, black);
								cvZ.drawLine(margin , bmpZ.getHeight() / 2 + 1, bmpZ.getWidth() - margin, bmpZ.getHeight() / 2 + 1, black);
								cvZ.drawLine(Zcenter1.x, Zcenter1.y + 7, Zcenter1.x, Zcenter1.y - 7, black);
								cvZ.drawLine(Zcenter1.x + 7, Zcenter1.y, Zcenter1.x - 7, Zcenter1.y, black);
								cvZ.drawCircle(bmpZ.getWidth() / 2, bmpZ.getHeight() / 2, (scale * 9) / center.x, white);
								if (touchP != null)
								{
									cv.drawCircle(touchP.x, touchP.y, 10, green);
									// Taking the root of a square gives the absolute offset on
									// each axis. The range is the distance to the centre minus 10
									// px.
									Point point = new Point((int)Math.sqrt((center.x - touchP.x) * (center.x - touchP.x)), (int)Math.sqrt((center.y - touchP.y) * (center.y - touchP.y)));
									double range = Math.sqrt(Math.pow(point.x, 2) + Math.pow(point.y, 2)) - 10;
									// Each ring is center.x/11 wide. With center.x 360, a distance
									// of 40 gives range 30 and 30*11/360 = 0.9, which truncates to
									// 0 and scores 11 (X). A distance of 200 gives 190*11/360 =
									// 5.8, which scores 6. Anything beyond the outer ring drops to
									// 0 or below and is clamped to 0 (M).
									int pnkt = 11 - (int)(range * 11 / center.x);
									if (pnkt < 0)
									{
										pnkt = 0;
									}
									ringzahl = pnkt;
								}
								String t = ringzahl + "";
								if (ringzahl == 11)
								{
									t = "X";
								}
								if (ringzahl == 0)
								{
									t = "M";
								}
								// The text is drawn twice, as a black stroke and then a white
								// fill, so it has an outline on any ring colour.
								cvZ.drawText(t, bmpZ.getWidth() - 50, bmpZ.getHeight() - 50, blackText);
								cvZ.drawText(t, bmpZ.getWidth() - 50, bmpZ.getHeight() - 50, whiteText);
								cv.drawBitmap(bmpZ, new Rect(0, 0, bmpZ.getWidth(), bmpZ.getHeight()), new Rect(0, 0, bmpZ.getWidth(), bmpZ.getHeight()), bmpP);
							}
						}
					}
					if (sHolder != null)
					{
						// The overall view is kept only while every Passe up to ViewPasse is full.
						// Otherwise the Passe currently being shot is worked out from
						// TrefferCount.
						if (ViewPasse == sHolder.passen.length && ViewPasse * sHolder.passen[0].treffer.length == sHolder.TrefferCount)
						{
							for (Passe p:sHolder.passen)
							{
								if (p != null)
								{
									for (Passe.Treffer t:p.treffer)
									{
										if (t != null)
										{
											cv.drawCircle((int)(t.cordX / 100d * iv.getWidth()), ((int)(t.cordY / 100d * iv.getWidth())) + ((iv.getHeight() - iv.getWidth()) / 2), 11, black);
											cv.drawCircle((int)(t.cordX / 100d * iv.getWidth()), ((int)(t.cordY / 100d * iv.getWidth())) + ((iv.getHeight() - iv.getWidth()) / 2), 9, white);
										}
									}
								}
							}
						}
						else
						{
							if (isFita)
							{
								// With 12 Treffer and no touch, passe is 2 - 1 = 1, so the Passe
								// just finished stays visible. Once a touch starts, touchP is set
								// and passe becomes 2, the next, empty Passe. 13 Treffer also give
								// 2. Writing ViewPasse here resets any browsing.
								int passe = sHolder.TrefferCount / 6;
								if (sHolder.TrefferCount == passe * 6 && touchP == null)
								{
									passe = passe - 1;
								}
								if (passe < 0)
								{
									passe = 0;
								}
								ViewPasse = passe;
								if (passe == sHolder.passen.length)
								{
									//TODO: Abschlusswertung auf dem Bildschirm
								}
								else
								{
									Passe p = sHolder.passen[passe];
									if (p != null)
									{
										for (Passe.Treffer t:p.treffer)
										{
											if (t != null)
											{
												cv.drawCircle((int)(t.cordX / 100d * iv.getWidth()), ((int)(t.cordY / 100d * iv.getWidth())) + ((iv.getHeight() - iv.getWidth()) / 2), 11, black);
												cv.drawCircle((int)(t.cordX / 100d * iv.getWidth()), ((int)(t.cordY / 100d * iv.getWidth())) + ((iv.getHeight() - iv.getWidth()) / 2), 9, white);
											}
										}
									}
								}
							}
							else
							{
								// Same rule as above with 3 Treffer per Passe: 6 Treffer and no
								// touch give Passe 1, and with a touch they give 2.
								int passe = sHolder.TrefferCount / 3;
								if (sHolder.TrefferCount == passe * 3 && touchP == null)
								{
									passe = passe - 1;
								}
								if (passe < 0)
								{
									passe = 0;
								}
								ViewPasse = passe;
								if (passe == sHolder.passen.length)
								{
									//TODO: Abschlusswertung auf dem Bildschirm
								}
								else
								{
									Passe p = sHolder.passen[passe];
									if (p != null)
									{
										for (Passe.Treffer t:p.treffer)
										{
											if (t != null)
											{
												cv.drawCircle((int)(t.cordX / 100d * iv.getWidth()), ((int)(t.cordY / 100d * iv.getWidth())) + ((iv.getHeight() - iv.getWidth()) / 2), 11, black);
												cv.drawCircle((int)(t.cordX / 100d * iv.getWidth()), ((int)(t.cordY / 100d * iv.getWidth())) + ((iv.getHeight() - iv.getWidth()) / 2), 9, white);
											}
										}
									}
								}
							}
						}
					}
				}
				// passeV adds up the shown Passe and stays 0 in the overall view or for an empty
				// slot. gesamt adds up every Passe. Both use the stored Ringzahl, so an X counts
				// 10.
				int passeV = 0;
				if (ViewPasse == sHolder.passen.length || sHolder.passen[ViewPasse] == null)
				{
					
				}
				else
				{
					for (Passe.Treffer t:sHolder.passen[ViewPasse].treffer)
					{
						if (t != null)
						{
							passeV = passeV + t.Ringzahl;
						}
					}
				}
				int gesamt = 0;
				for (Passe p:sHolder.passen)
				{
					if (p != null)
					{
						for (Passe.Treffer t:p.treffer)
						{
							if (t != null)
							{
								gesamt = gesamt + t.Ringzahl;
							}
						}
					}
				}
				// Both totals sit just above the bottom edge, and the heading sits 60 px from the
				// top, all offset 125 px left of centre.
				cv.drawText("Ringzahl Passe: " + " " + passeV, iv.getWidth() / 2 - 125, iv.getHeight() - 70, text);
				cv.drawText("Ringzahl Gesamt: " + " " + gesamt, iv.getWidth() / 2 - 125, iv.getHeight() - 10, text);
				if (ViewPasse == sHolder.passen.length)
				{
					cv.drawText("Gesamtwertung", iv.getWidth() / 2 - 125, 60, text);
				}
				else
				{
					if (isFita)
					{
						cv.drawText("Passe " + (ViewPasse + 1) + " von 6", iv.getWidth() / 2 - 125, 60, text);
					}
					else
					{
						cv.drawText("Passe " + (ViewPasse + 1) + " von 10", iv.getWidth() / 2 - 125, 60, text);
					}
				}
				iv.setBackgroundDrawable(new BitmapDrawable(bmp));
			}
		};
		// The first redraw is delayed so that layout can give iv a size first, because
		// createBitmap rejects a zero width or height.
		h.postDelayed(r, 100);
	}
	/**
	 * Index of the Passe shown. A value equal to sHolder.passen.length selects the overall view.
	 */
	int ViewPasse = 0;
	/**
	 * When true, the next redraw shows the browsed Passe instead of the live one. r sets it back
	 * to false.
	 */
	boolean view = false;
	/**
	 * Asks for a file name and writes the holder as JSON to that name plus .ascj in fext, asking
	 * first if the file already exists. The write is posted 1000 ms later on the main Handler so
	 * the progress dialog can appear first. Afterwards the screen closes if exit was set by the
	 * back-key prompt.
	 */
	public void Save()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this,R.style.DialogTheme);
		alert.setTitle("Speichern");
		alert.setMessage("Bitte gib einen Dateinamen ein.");
		final EditText input = new EditText(MainActivity.this);
		input.setTextColor(Color.BLACK);
		input.setLines(1);
		input.setMaxLines(1);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Line breaks are stripped so the name stays on one line. An empty name gives a
				// file called just ".ascj".
				String value = input.getText().toString().replace("\n","").replace("\r","");
				pd = createDialog("Speichern ... ");
				fext.mkdirs();
				File fi = new File(fext.getPath() + "/" +value + ".ascj");
				ascFile = new File(fext.getPath() + "/" +value + ".ascj");
				if (ascFile.exists())
				{
					AlertDialog.Builder alertD = new AlertDialog.Builder(MainActivity.this,R.style.DialogTheme); 
					alertD.setTitle("Achtung");
					alertD.setMessage("Datei exsistiert bereits. Überschreiben?");
					alertD.setPositiveButton("Ja", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
				            pd.show();
							Runnable rp = new Runnable()
							{
								@Override
								public void run() 
								{
									try
									{
					                	Gson gs = new Gson();
					                	String json = gs.toJson(sHolder);
										OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(ascFile));
										try
										{
											outputStreamWriter.write(json);
										}
										finally
										{
											outputStreamWriter.close();
										}
										// saved is set only after the writer closes without an
										// exception. A failure returns early, so the success toast
										// never follows the failure toast.
										saved = true;
										if (exit)
										{
											finish();
										}
									}
									catch (Exception e)
									{
										pd.cancel();
										e.printStackTrace();
										Toast.makeText(MainActivity.this, "Speichern fehlgeschlagen.", Toast.LENGTH_LONG).show();
										return;
									}
									pd.cancel();
									Toast.makeText(MainActivity.this, "Gespeichert.", Toast.LENGTH_LONG).show();
								}
							};
							h.postDelayed(rp, 1000);
						}
					});
					alertD.setNegativeButton("Nein", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{}
					});
					alertD.show();
				}
				else
				{
					pd.show();
					Runnable rp = new Runnable()
					{
						@Override
						public void run() 
						{
							try
							{
			                	Gson gs = new Gson();
			                	String json = gs.toJson(sHolder);
								OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(ascFile));
								try
								{
									outputStreamWriter.write(json);
								}
								finally
								{
									outputStreamWriter.close();
								}
								saved = true;
								if (exit)
								{
									finish();
								}
							}
							catch (Exception e)
							{
								pd.cancel();
								e.printStackTrace();
								Toast.makeText(MainActivity.this, "Speichern fehlgeschlagen.", Toast.LENGTH_LONG).show();
								return;
							}
							pd.cancel();
							Toast.makeText(MainActivity.this, "Gespeichert.", Toast.LENGTH_LONG).show();
						}
					};
					// Same write as the overwrite branch above, used when the file does not exist
					// yet.
					h.postDelayed(rp, 1000);
				}
			}
		});
		alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{}
		});
		alert.show();
	}
	/**
	 * Turns the pending touch into a Treffer and adds it to the holder. X becomes the percentage
	 * of iv's width, and Y is measured from the top of the centred square in the same unit. With
	 * width 720, height 1200 and touch (540,420), this gives cordX 75 and cordY (420-240)/720*100
	 * = 25. The score comes from ringzahl, the value the last redraw worked out during the touch.
	 */
	public void AddTreffer()
	{
		if (touchP != null)
		{
			ScoreHolder.Passe.Treffer t = new ScoreHolder.Passe.Treffer();
			t.cordX = ((double)touchP.x / iv.getWidth()) * 100;
			t.cordY = ((((double)touchP.y - ((iv.getHeight() - iv.getWidth()) / 2D)) / iv.getWidth())) * 100;
			if (ringzahl == 11)
			{
				// An 11 is stored as an X flag with Ringzahl 10, so totals count it as 10.
				t.isX = true;
				t.Ringzahl = 10;
			}
			else
			{
				t.Ringzahl = ringzahl;
			}
			// touchP is cleared before the redraw, so the live path sees no touch and keeps
			// showing the Passe just completed.
			touchP = null;
			sHolder.AddTreffer(t);
			h.postDelayed(r, 100);
		}
	}
	/**
	 * True while a finger is down, which tells r to draw the zoom inset.
	 */
	boolean touch = false;
	/**
	 * False after any change since the last load or save. The back key then asks whether to save
	 * before leaving.
	 */
	boolean saved = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		int x = (int)event.getX();
		int y = (int)event.getY();
		int[] loc = new int[2];
		// Subtracting iv's on-screen position puts the point in iv's coordinates, and negative
		// values are clamped to 0.
		iv.getLocationOnScreen(loc);
		x = x - loc[0];
		y = y - loc[1];
		if (y < 0)
		{
			y = 0;
		}
		if (x < 0)
		{
			x = 0;
		}
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			touchP = new Point(x,y);
			touch = true;
			h.postDelayed(r, 10);
			break;
		case MotionEvent.ACTION_MOVE:
			touchP = new Point(x,y);
			touch = true;
			h.postDelayed(r, 10);
			break;
		case MotionEvent.ACTION_UP:
			touchP = new Point(x,y);
			touch = false;
			// Lifting the finger ends the touch, adds the Treffer and marks the data unsaved.
			AddTreffer();
			saved = false;
			h.postDelayed(r, 10);
			break;
		}
		boolean handled = false;
		if (touchP != null)
		{
			// In the bottom and top 10% of iv, where the score text is drawn, touch is cleared
			// before the posted redraw runs, so no zoom inset appears there. The method always
			// returns false.
			if (touchP.y > iv.getHeight() * 0.9)
			{
				touch = false;
				handled = false;
			}
			if (touchP.y < iv.getHeight() * 0.1)
			{
				touch = false;
				handled = false;
			}
		}
		return handled;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returns true without adding any items.
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	boolean exit = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_WINDOW)
		{
			Pause();
			return super.onKeyDown(keyCode, event);
		}
		// Back is always consumed: unsaved data opens the save prompt, and saved data closes the
		// screen at once.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(!saved)
			{
				Stop();
			}
			else
			{
				finish();
			}
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	public void Pause()
	{
		super.onPause();
	}
	/**
	 * Asks whether to save before leaving. "Ja" sets exit so that a successful save calls finish,
	 * and "Nein" leaves without saving.
	 */
	public void Stop()
	{
		AlertDialog.Builder alertD = new AlertDialog.Builder(MainActivity.this,R.style.DialogTheme); 
		alertD.setTitle("Achtung");
		alertD.setMessage("Möchtest du deine Ergebnisse speichern?");
		alertD.setPositiveButton("Ja", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				exit = true;
				Save();
			}
		});
		alertD.setNegativeButton("Nein", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				finish();
			}
		});
		alertD.show();
	}
	/**
	 * Last fix from the location listener, read by the background weather lookup.
	 */
	Location location;
	@Override
	public void onResume() 
	{
		super.onResume();
	}
}
