/*
 * Drives the app's start screen, whose buttons start a new round or load, delete, share or export
 * one of the score files kept as JSON .ascj files in an ArcheryScoreCounter folder on external
 * storage. Starting or loading hands the choice to MainActivity through static fields set just
 * before startActivity, so those assignments must come first. Each of the four file buttons
 * rebuilds the shared fileNames array from the folder listing, and its item handler reads that
 * array and the selectedFile, selectedName and pendingAction fields when a name is tapped. Export
 * parses a file's JSON into a ScoreHolder, and ExportPDFChart draws targets and scores on a page,
 * merges a PDF form from assets underneath and opens the result. A delayed task started in
 * onCreate converts older XML .asc files to the JSON form.
 */
package com.garrivik.ascounter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.PageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class MainMenu extends Activity {
	/**
	 * Shared folder for every score file and exported PDF; each listing calls mkdirs first so that
	 * listFiles has a directory to read.
	 */
	File saveDir = new File(Environment.getExternalStorageDirectory() + "/ArcheryScoreCounter/"); 
	/**
	 * Names with the .ascj suffix stripped, rebuilt by whichever list dialog was opened last; item
	 * handlers index it with the tapped position, so it has to match the list on screen.
	 */
	String[] fileNames;
	/**
	 * Main-thread handler used to defer work out of click callbacks: the migration, the delete
	 * confirmation, sharing and the export.
	 */
	Handler handler;
	/**
	 * File picked in the latest list dialog: the .ascj to delete or share, or the .pdf target of
	 * an export.
	 */
	File selectedFile;
	/**
	 * Runnable built by the share or export item handler and then posted to handler.
	 */
	Runnable pendingAction;
	/**
	 * Base name of the picked file; export uses it to find the .ascj source that sits next to the
	 * .pdf target.
	 */
	String selectedName;
	/**
	 * Spinner dialog for the current export, created on each export click and cancelled by the
	 * posted export task on success and on failure.
	 */
	Dialog progressDialog;
	Location location;
	/**
	 * Builds a title-less dialog from the progressdialog layout; its text and spinning image are
	 * set up in onShow, so they only take effect once the dialog is shown.
	 */
	Dialog createDialog(String Message){
		final Dialog dialog = new Dialog(this, R.style.DialogTheme);
		dialog.requestWindowFeature(
				Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progressdialog);
		dialog.setOnShowListener(new OnShowListener() {		
			@Override
			public void onShow(DialogInterface arg0) {	
				final ImageView iv = (ImageView) dialog.findViewById(R.id.spinnerprogress);
				final TextView tv = (TextView) dialog.findViewById(R.id.txtDialog);
				tv.setText(Message);
				final Animation a = AnimationUtils.loadAnimation(
						MainMenu.this.getBaseContext(), R.anim.spinner_holo_light);
				// One turn lasts 10 s, and the interpolator below cuts it into 120 steps, so the
				// image jumps about every 10000/120 ≈ 83 ms instead of turning smoothly; e.g.
				// input 0.504 gives floor(60.48)/120 = 0.5.
				a.setDuration(10000);
				a.setInterpolator(
						new Interpolator() {
							private final int frameCount = 120;

							@Override
							public float getInterpolation(float input) {
								return (float) Math.floor(input * frameCount) / frameCount;
							}
						}
						);
				iv.startAnimation(a);
			}
		});
		// Back and outside touches do not close it; the export task closes it itself with
		// cancel().
		dialog.setCancelable(false);
		return dialog;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.handler = new Handler();
		// Converts each old .asc file: Simple XML reads it as a ScoreHolder and Gson writes it as
		// JSON to the same path with .ascj, e.g. round1.asc becomes round1.ascj. The old file is
		// deleted whether the conversion succeeds or throws, so each .asc is tried once.
		final Runnable migrateOldFiles = new Runnable(){
			@Override
			public void run() {
				saveDir.mkdirs();
				File[] files =saveDir.listFiles();
				for(File f: files){
					if(f.getName().endsWith(".asc")){
						try{
							File newFile = new File(f.getAbsolutePath().replace(".asc",".ascj"));
							Serializer serializer = new Persister();
							ScoreHolder oldHolder = serializer.read(ScoreHolder.class,f);
							Gson gs = new Gson();
							String json = gs.toJson(oldHolder);
							OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(newFile));
							outputStreamWriter.write(json);
							outputStreamWriter.close();
							f.delete();
						}catch(Exception e){
							f.delete();
							e.printStackTrace();
						}
					}
				}
			}
		};
		// Runs one second after onCreate on the main thread. Until then the lists miss rounds not
		// yet converted, because they only show names containing ascj.
		handler.postDelayed(migrateOldFiles, 1000);
		// The custom title feature has to be requested before setContentView; the title layout is
		// then set on the window.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_menu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		// On API levels above 9, all StrictMode thread checks are lifted, so file reads and writes
		// and the PDF export, all running on the UI thread, are not flagged.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		try{
			saveDir.mkdirs();
		}catch(Exception e){
			e.printStackTrace();
		}
		final Button nFita = (Button) findViewById(R.id.nFita);
		Button nHalle = (Button) findViewById(R.id.nHalle);
		final Button Load = (Button) findViewById(R.id.Load);
		final Button del = (Button) findViewById(R.id.Delete);
		final Button export = (Button) findViewById(R.id.export);
		final Button teilen = (Button) findViewById(R.id.Teilen);
		final Button eZettel = (Button)findViewById(R.id.eZettel);
		// Shows the spinner dialog from createDialog with a fixed text.
		eZettel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Dialog dialog = createDialog("Text");
				dialog.show();
			}
			
		});
		handler = new Handler();
		if(android.os.Build.VERSION.SDK_INT < 19){
			export.setVisibility(View.GONE);
		}
		// Lists every file whose name contains ascj, with the .ascj suffix stripped; picking one
		// asks for confirmation before deleting. With no such file, the same builder becomes a
		// notice with an Ok button.
		del.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this,R.style.DialogTheme);
				builder.setTitle("Wähle eine Datei zum Löschen aus");	
				ArrayList<String> items = new ArrayList<String>();
				saveDir.mkdirs();
				File[] files =saveDir.listFiles();
				for(File f: files){
					if(f.getName().contains("ascj")){
						items.add(f.getName().replace(".ascj", ""));
					}
				}
				// Copies the list into the shared array that the item handler reads; entries keep
				// listFiles order, which is not sorted here.
				fileNames = new String[items.size()];
				int count = 0;
				for(String f: items){
					fileNames[count] = f;
					count++;
				}
				if(fileNames.length > 0){
					builder.setItems(fileNames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Rebuilds the path from the stripped name, e.g. round1 gives
							// saveDir/round1.ascj.
							selectedFile = new File(saveDir.getPath() + "/" + fileNames[which] + ".ascj");
							Runnable r = new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this,R.style.DialogTheme);
									builder.setTitle("Achtung");
									builder.setMessage("Möchtest du " + selectedFile.getName().replace(".ascj", "") + " wirklich löschen?");
									builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {							
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The result of delete is not checked, and no message
											// is shown either way.
											selectedFile.delete();
										}
									});
									builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {					
										@Override
										public void onClick(DialogInterface dialog, int which) {
											return;
										}
									});
									AlertDialog dialog = builder.create();
									dialog.show();
								}
							};
							// Posted with no delay, so the confirmation dialog is built after this
							// item click has returned and the list dialog has closed.
							handler.postDelayed(r, 0);						
						}
					});
				}else{		
					builder.setTitle("Achtung");
					builder.setMessage("Keine Dateien Vorhanden");
					builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
				}
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});

		// Same listing as delete; picking a name opens that file in MainActivity.
		Load.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this,R.style.DialogTheme);
				builder.setTitle("Wähle eine Datei aus");
				ArrayList<String> items = new ArrayList<String>();
				saveDir.mkdirs();
				File[] files =saveDir.listFiles();
				for(File f: files){
					if(f.getName().contains("ascj")){
						items.add(f.getName().replace(".ascj", ""));
					}
				}
				fileNames = new String[items.size()];
				int count = 0;
				for(String f: items){
					fileNames[count] = f;
					count++;
				}
				if(fileNames.length > 0){
					builder.setItems(fileNames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {								
							// newHalf = false and ascFile are static fields on MainActivity, set
							// before the start; this is how the loaded file reaches it.
							MainActivity.newHalf = false;
							File file = new File(saveDir.getPath() + "/" + fileNames[which] + ".ascj");
							MainActivity.ascFile = file;
							Intent i = new Intent(MainMenu.this, MainActivity.class);
							startActivity(i);
						}
					});
				}else{	
					builder.setTitle("Achtung");
					builder.setMessage("Keine Dateien Vorhanden");
					builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
				}
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}		
		});		
		// Starts a new round with isFita true. The archer's name is kept in name.sett in
		// app-private storage: on first use it is asked for and saved, and after that it is read
		// back from the file's first line.
		nFita.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				final File name = new File(getFilesDir() + "/name.sett");		
				if(!name.exists()){
					AlertDialog.Builder alertD = new AlertDialog.Builder(MainMenu.this,R.style.DialogTheme);						 
					alertD.setTitle("Eine Frage noch");						 
					alertD.setMessage("Wie heißt du ?");
					final EditText et = new EditText(MainMenu.this);
					et.setTextColor(Color.BLACK);
					et.setMaxLines(1);
					et.setLines(1);
					alertD.setView(et);						 
					alertD.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try{
								// If writing fails, only a log line is written; the round still
								// starts with the typed name.
								OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(name));
								outputStreamWriter.write(et.getText().toString());
								outputStreamWriter.close();
							}
							catch (IOException e) {
								Log.e("Exception", "File write failed: " + e.toString());
							}
							MainActivity.Name = et.getText().toString();
							MainActivity.isFita = true;
							MainActivity.newHalf = true;
							Intent i = new Intent(MainMenu.this, MainActivity.class);
							startActivity(i);
						}
					}); 
					alertD.show();
				}else{
					// Any exception while reading is swallowed, and then no round starts, since
					// startActivity sits inside the try.
					InputStream instream = null;
					try {
						instream = new FileInputStream(name);

						if (instream != null) {
							InputStreamReader inputreader = new InputStreamReader(instream);
							BufferedReader buffreader = new BufferedReader(inputreader);
							MainActivity.Name = buffreader.readLine();
							MainActivity.isFita = true;
							MainActivity.newHalf = true;
							Intent i = new Intent(MainMenu.this, MainActivity.class);
							startActivity(i);                	                	               
							buffreader.close();
						}
					} catch (Exception e) {

					}finally{
						try {
							if(instream != null)
							instream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}	
			}
		});

		// Same name handling as the nFita button, except that isFita is set to false.
		nHalle.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				final File name = new File(getFilesDir() + "/name.sett");
				if(!name.exists()){
					AlertDialog.Builder alertD = new AlertDialog.Builder(MainMenu.this,R.style.DialogTheme);					 
					alertD.setTitle("Eine Frage noch");					 
					alertD.setMessage("Wie heißt du ?");
					final EditText et = new EditText(MainMenu.this);
					et.setTextColor(Color.BLACK);
					et.setMaxLines(1);
					et.setLines(1);
					alertD.setView(et);					 
					alertD.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try{
								OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(name));
								outputStreamWriter.write(et.getText().toString());
								outputStreamWriter.close();
							}
							catch (IOException e) {
								Log.e("Exception", "File write failed: " + e.toString());
							}
							MainActivity.Name = et.getText().toString();
							MainActivity.isFita = false;
							MainActivity.newHalf = true;
							Intent i = new Intent(MainMenu.this, MainActivity.class);
							startActivity(i);
						}
					}); 
					alertD.show();
				}else{
					InputStream instream = null;
					try {
						instream = new FileInputStream(name);

						if (instream != null) {
							InputStreamReader inputreader = new InputStreamReader(instream);
							BufferedReader buffreader = new BufferedReader(inputreader);
							MainActivity.Name = buffreader.readLine();

							MainActivity.isFita = false;
							MainActivity.newHalf = true;
							Intent i = new Intent(MainMenu.this, MainActivity.class);
							startActivity(i);                	                	               
							buffreader.close();
						}
					} catch (Exception e) {

					}finally{
						try {
							if(instream != null)
							instream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// Lists the rounds like delete and sends the picked .ascj through the system chooser.
		teilen.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this,R.style.DialogTheme);
				builder.setTitle("Wähle eine Datei aus");
				ArrayList<String> items = new ArrayList<String>();
				saveDir.mkdirs();
				File[] files =saveDir.listFiles();
				for(File f: files){
					if(f.getName().contains("ascj")){
						items.add(f.getName().replace(".ascj", ""));
					}
				}
				fileNames = new String[items.size()];
				int count = 0;
				for(String f: items){
					fileNames[count] = f;
					count++;
				}
				if(fileNames.length > 0){
					builder.setItems(fileNames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {							
							selectedFile = new File(saveDir + "/" + fileNames[which] + ".ascj");
							selectedName = fileNames[which];
							pendingAction = new Runnable(){
								@Override
								public void run() {
									try{
										Intent shareIntent = new Intent();
										shareIntent.setAction(Intent.ACTION_SEND);
										// The file is attached as a file URI with type text/plain;
										// if the chooser cannot start, a toast is shown.
										shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(selectedFile));
										shareIntent.setType("text/plain");
										startActivity(Intent.createChooser(shareIntent, "Senden mit ..."));
									}catch(Exception e){
										Toast.makeText(MainMenu.this, "Laden fehlgeschlagen. Datei fehlerhaft.", Toast.LENGTH_LONG).show();
										e.printStackTrace();
									}
								}};
								handler.postDelayed(pendingAction, 0);
						}
					});
				}else{	
					builder.setTitle("Achtung");
					builder.setMessage("Keine Dateien Vorhanden");
					builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
				}
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}			
		});
		// Lists the rounds like delete; picking one reads its JSON and, through ExportPDFChart,
		// writes a PDF of the same name into saveDir.
		export.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A new spinner dialog on each click, kept in the field so that the posted task
				// can cancel it.
				progressDialog = createDialog("Exportiere ...");
				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this,R.style.DialogTheme);
				builder.setTitle("Wähle eine Datei aus");
				ArrayList<String> items = new ArrayList<String>();
				saveDir.mkdirs();
				File[] files =saveDir.listFiles();
				for(File f: files){
					if(f.getName().contains("ascj")){
						items.add(f.getName().replace(".ascj", ""));
					}
				}
				fileNames = new String[items.size()];
				int count = 0;
				for(String f: items){
					fileNames[count] = f;
					count++;
				}
				if(fileNames.length > 0){
					builder.setItems(fileNames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {							
							selectedFile = new File(saveDir.getPath() + "/" + fileNames[which] + ".pdf");
							selectedName = fileNames[which];
							pendingAction = new Runnable(){
								@Override
								public void run() {
									try{
										ScoreHolder sHolder = null;
									    // The .ascj source is located from selectedName, while
									    // selectedFile already points at the .pdf target.
									    InputStream instream = new FileInputStream(new File(saveDir.getPath() + "/" + selectedName + ".ascj"));
										if(instream != null){
											InputStreamReader inputreader = new InputStreamReader(instream);
											BufferedReader buffreader = new BufferedReader(inputreader);
											Gson gs = new Gson();
											// Only the first line is parsed. That line holds the
											// whole file for single-line JSON, which is what Gson
											// writes during migration.
											String s = buffreader.readLine();
											buffreader.close();
											sHolder = gs.fromJson(s, ScoreHolder.class);
										}
										// For an empty file, readLine returns null and Gson
										// returns null, so nothing is exported; the spinner is
										// still cancelled, without a message.
										if(sHolder!=null){
											ExportPDFChart(sHolder,selectedFile);
										}
										progressDialog.cancel();
									}catch(Exception e){
										progressDialog.cancel();
										Toast.makeText(MainMenu.this, "Laden fehlgeschlagen. Datei fehlerhaft.", Toast.LENGTH_LONG).show();
										e.printStackTrace();
									}
								}};
								// The dialog is shown first and the work is posted 1 s later, so
								// the spinner gets drawn before the UI thread is busy with the
								// PDF.
								progressDialog.show();
								handler.postDelayed(pendingAction, 1000);
						}
					});
				}else{		
					builder.setTitle("Achtung");
					builder.setMessage("Keine Dateien Vorhanden");
					builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
				}
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}			
		});
	}

	/**
	 * Renders one score sheet onto a PDF page, lays the matching form from assets underneath,
	 * writes the result to file and opens it in a viewer. PdfDocument exists only from API 19,
	 * which is why the export button is hidden on older devices. A failure is logged and told in
	 * a toast, and no viewer is opened.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	void ExportPDFChart(ScoreHolder sHolder, File file){
		AssetManager am = getAssets();
		// x1 and y1 place the first score digit of the first end; y1 grows as ends are written,
		// while x1 stays fixed.
		int x1 = 605;
		int y1 = 595;
		Paint pn;
		if(sHolder.isfita){
			try{

				PdfDocument document = new PdfDocument();
				// A single page, 1000 wide and 1414 high; every coordinate below is on this page.
				PageInfo pageinfo = new PageInfo.Builder(1000,1414,1).create();

				Paint yellow = new Paint();
				Paint white = new Paint();
				Paint black = new Paint();
				Paint text = new Paint();
				Paint blue = new Paint();
				Paint red = new Paint();
				Paint green = new Paint();
				Paint alpha = new Paint();

				alpha.setAlpha(255);
				yellow.setARGB(255, 243 ,209, 85);
				white.setARGB(255, 255 ,255, 255);
				black.setARGB(255, 0, 0, 0);
				text.setARGB(255, 0, 0, 0);
				text.setTextSize(20);
				blue.setARGB(255, 40 ,120, 255);
				red.setARGB(255, 255 ,0, 0);
				green.setARGB(255, 0 ,255, 0);

				// yoff moves each end's target 230 down: end 1's centre is at y 140, end 2's at
				// 370 and end 3's at 600.
				int yoff = 40;
				int Passe = 1;

				PdfDocument.Page page = document.startPage(pageinfo);
				Canvas cv = page.getCanvas();
				// ges is the running total; zC counts hits with Ringzahl 10 and xC counts hits
				// flagged isX, across all ends.
				int ges = 0;
				int xC =0;
				int zC=0;
				pn = new Paint();
				pn.setTextSize(30);
				for(ScoreHolder.Passe p : sHolder.passen){
					// The centre is drawn at x = p1.x + 40 = 140, and p1.x also sets the ring
					// size.
					Point p1 = new Point(100,100+yoff);

					// p1.x/11 is integer division, 100/11 = 9, so the radii run 99, 90, 81 … 9.
					// Each ring is a black circle half a point wider with the fill on top, which
					// leaves a thin outline, and rings go from largest to smallest so that inner
					// ones cover outer ones. The black ring gets a white outline, since black on
					// black would not show.
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*11+0.5f, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*11, white);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*10+0.5f, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*10, white);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*9+0.5f, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*9, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*8+0.5f, white);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*8, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*7+0.5f, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*7, blue);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*6+0.5f, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*6, blue);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*5+0.5f, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*5, red);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*4+0.5f, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*4, red);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*3+0.5f, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*3, yellow);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*2+0.5f, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11*2, yellow);
					// The innermost ring gets an outline 1.5 wider, and the yellow dot of radius
					// 10 then paints over most of it.
					cv.drawCircle(p1.x+40, p1.y, p1.x/11+1.5f, black);
					cv.drawCircle(p1.x+40, p1.y, p1.x/11, yellow);
					cv.drawCircle(p1.x+40, p1.y, 10, yellow);

					// Two 6-point strokes mark the centre.
					cv.drawLine(p1.x+40,p1.y+3 , p1.x+40,p1.y-3, black);
					cv.drawLine(p1.x+3+40,p1.y , p1.x+40-3,p1.y, black);

					if(sHolder!=null){
						if(p != null){

							if(p.treffer != null){
								for(ScoreHolder.Passe.Treffer t : p.treffer){
									if(t != null){
										// Places each hit at x = cordX·2.01 + 40 and y = cordY·2 +
										// yoff, as a black dot with a white core. For example,
										// cordX 50 and cordY 50 in end 1 give (140.5, 140), the
										// centre, while cordX 0 and 100 land at 40 and 241, near
										// the edge of the 99-radius ring.
										cv.drawCircle((float)(t.cordX/100.0*p1.x*2.01)+40, (float)(t.cordY*2.0)+yoff,(float)3.4, black);
										cv.drawCircle((float)(t.cordX/100.0*p1.x*2.01)+40, (float)(t.cordY*2.0)+yoff, 3, white);
									}
								}
							}					
						}
					}
					// End number, written above and to the left of the target.
					cv.drawText(Passe+".", 40, 20+yoff, text);
					// Sorting uses Treffer's own ordering, empty slots last, so the printed columns
					// follow that order and not the order the arrows were shot. Rows take slots 0–2
					// and 3–5, so an end needs at least six entries here.
					Arrays.sort(p.treffer, ScoreHolder.Passe.Treffer.SLOTS);
					int sum1 = 0;	
					
					// The first score row takes slots 0–2. With x1 = 605, slot 0 is drawn at x
					// 608, slot 1 at 660 and slot 2 at 710. A two-digit 10 without X starts
					// further left, at 600, 652 or 706, so that it fits the same box.
					for(int i = 0; i <3; i++){
						if(p.treffer[i] != null){
							switch(i){
							case 0:
								if(p.treffer[i].Ringzahl == 10){
									if(p.treffer[i].isX){
										cv.drawText("X",i*49+x1+3, y1,pn);
									}else{
										cv.drawText(p.treffer[i].Ringzahl+"", i*49+x1-5, y1,pn);
									}
								}else{
									cv.drawText(p.treffer[i].Ringzahl+"", i*49+x1+3, y1,pn);
								}
								break;
							case 1:
								if(p.treffer[i].Ringzahl == 10){
									if(p.treffer[i].isX){
										cv.drawText("X",i*50+x1+5, y1,pn);
									}else{
										cv.drawText(p.treffer[i].Ringzahl+"", i*49+x1-2, y1,pn);
									}
								}else{
									cv.drawText(p.treffer[i].Ringzahl+"", i*50+x1+5, y1,pn);
								}
								break;
							case 2:
								if(p.treffer[i].Ringzahl == 10){
									if(p.treffer[i].isX){
										cv.drawText("X",i*50+x1+5, y1,pn);
									}else{
										cv.drawText(p.treffer[i].Ringzahl+"", i*49+x1+3, y1,pn);
									}
								}else{
									cv.drawText(p.treffer[i].Ringzahl+"", i*50+x1+5, y1,pn);
								}
								break;
							}
							// An X adds its Ringzahl like any other hit.
							sum1+= p.treffer[i].Ringzahl;
						}
					}
					int sum2 = 0;
					// The second row is written 43 below the first.
					y1+= 43;
					// Slots 3–5 use the same x positions as the first row.
					for(int i = 0; i <3; i++){
						if(p.treffer[i+3] != null){
							switch(i){
							case 0:
								if(p.treffer[i+3].Ringzahl == 10){
									if(p.treffer[i+3].isX){
										cv.drawText("X",i*49+x1+3, y1,pn);
									}else{
										cv.drawText(p.treffer[i+3].Ringzahl+"", i*49+x1-5, y1,pn);
									}
								}else{
									cv.drawText(p.treffer[i+3].Ringzahl+"", i*49+x1+3, y1,pn);
								}
								break;
							case 1:
								if(p.treffer[i+3].Ringzahl == 10){
									if(p.treffer[i+3].isX){
										cv.drawText("X",i*50+x1+5, y1,pn);
									}else{
										cv.drawText(p.treffer[i+3].Ringzahl+"", i*49+x1-2, y1,pn);
									}
								}else{
									cv.drawText(p.treffer[i+3].Ringzahl+"", i*50+x1+5, y1,pn);
								}
								break;
							case 2:
								if(p.treffer[i+3].Ringzahl == 10){
									if(p.treffer[i+3].isX){
										cv.drawText("X",i*50+x1+5, y1,pn);
									}else{
										cv.drawText(p.treffer[i+3].Ringzahl+"", i*49+x1+3, y1,pn);
									}
								}else{
									cv.drawText(p.treffer[i+3].Ringzahl+"", i*50+x1+5, y1,pn);
								}
								break;
							}
							sum2+= p.treffer[i+3].Ringzahl;
						}
					}
					// Counts over the whole sorted array, so a hit with Ringzahl 10 and isX adds
					// to both zC and xC.
					for(ScoreHolder.Passe.Treffer t : p.treffer){
						if(t!=null){
							if(t.Ringzahl==10){
								zC++;
							}
							if(t.isX){
								xC++;
							}
						}
					}
					Paint pg = new Paint();
					pg.setTextSize(35);
					int pag = sum1+sum2;
					// Row sums go at x 758 beside each row, and the end total pag goes between
					// them at y1-21. From the second end on, the running total ges is written
					// beside it.
					cv.drawText(sum1+"", 758, y1-43, pn);
					cv.drawText(sum2+"", 758, y1, pn);
					cv.drawText(pag+"", 810, y1-21, pg);
					ges+= pag;
					if(Passe != 1){
						cv.drawText(ges+"", 870, y1-21, pg);
					}
					// With +43 for row two and +42 here, each end's rows sit 85 lower than the
					// previous end's: end 1 at 595 and 638, end 2 at 680 and 723.
					y1+= 42;
					yoff+=230;
					Passe++;
				}
				// The header holds the stored Name and a date taken from the weather record's
				// sunrise. The sunrise is in seconds and becomes milliseconds, e.g. 1000 becomes
				// 1000000. It is formatted as weekday, day, month name and year in the device's
				// default locale.
				cv.drawText(sHolder.Name+"",580,350, text);
				Date d1 = new Date((sHolder.Wetter.location.getSunrise()*1000L));
				SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd. MMMM yyy");
				String datum = sdf.format(d1);
				cv.drawText(datum+"",700,190, text);
				
				int y = 990;
				// Each line of the readable weather text is written 25 points below the previous
				// one, starting at y 990.
				String[] lines = sHolder.Wetter.GetReadable().split("\n");
				for(String s : lines){
					cv.drawText(s,270,y,text);
					y+=25;
				}
				// Footer totals: the overall sum, the count of 10s and the count of Xs.
				cv.drawText(ges+"",872,1105, pn);
				cv.drawText(zC+"",670,1147, pn);
				cv.drawText(xC+"",770,1147, pn);

				document.finishPage(page);

				// The drawn page is first written to temp.pdf in app-private storage, because the
				// iText reader below opens it by path.
				File f = new File(getFilesDir()+"/temp.pdf");
				if(!f.exists())
				{
					f.createNewFile();
				}
				FileOutputStream fout = new FileOutputStream(f);	           	                
				document.writeTo(fout);
				fout.flush();
				fout.close();
				document.close();
				PdfReader templateReader;
				templateReader = new PdfReader(new File(getFilesDir()+"/temp.pdf").getPath());
				// getImportedPage takes page 1 of the asset form, and addTemplate puts it at 0,0
				// in the under-content of page 1, behind what was drawn; only page 1 of either
				// file is used.
				PdfReader reader = new PdfReader(am.open("schusszettelfita.pdf"));	                
				// The merged result goes to the target file passed in. stamper.close() completes
				// that file, so it has to come before the viewer starts.
				PdfStamper stamper = new PdfStamper(templateReader, new FileOutputStream(file));
				PdfImportedPage iPage = stamper.getImportedPage(reader, 1);
				PdfContentByte cb = stamper.getUnderContent(1);
				cb.addTemplate(iPage, 0, 0);
				stamper.close();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");
				// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}catch(Exception e){
				Toast.makeText(MainMenu.this, "Export fehlgeschlagen.", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}else{
			// Second layout: one score row of three slots per end, totals taken over pairs of
			// ends, and targets in two columns.
			try{
				PdfDocument document = new PdfDocument();
				PageInfo pageinfo = new PageInfo.Builder(1000,1414,1).create();

				Paint yellow = new Paint();
				Paint white = new Paint();
				Paint black = new Paint();
				Paint text = new Paint();
				Paint blue = new Paint();
				Paint red = new Paint();
				Paint green = new Paint();
				Paint alpha = new Paint();

				alpha.setAlpha(255);
				yellow.setARGB(255, 243 ,209, 85);
				white.setARGB(255, 255 ,255, 255);
				black.setARGB(255, 0, 0, 0);
				text.setARGB(255, 0, 0, 0);
				text.setTextSize(20);
				blue.setARGB(255, 40 ,120, 255);
				red.setARGB(255, 255 ,0, 0);
				green.setARGB(255, 0 ,255, 0);

				int yoff = 40;
				int Passe = 1;
				// second is false on odd ends and true on even ends; it flips at the end of each
				// pass.
				boolean second = false;
				PdfDocument.Page page = document.startPage(pageinfo);
				Canvas cv = page.getCanvas();
				int ges = 0;
				// nC counts Ringzahl 9, zC counts Ringzahl 10, and tr counts every hit whose
				// Ringzahl is not 0.
				int nC =0;
				int zC=0;
				int tr = 0;
				int xoff = 0;
				pn = new Paint();
				pn.setTextSize(30);
				int pl = 0;
				for(ScoreHolder.Passe p : sHolder.passen){
					// from the 7th end on, targets go into a second column
					if(Passe == 7){
						// End 7's target restarts at the top, 240 to the right, with its centre at
						// (380, 140).
						yoff = 40;
						xoff = 240;
					}
					Point p1 = new Point(100,100+yoff);

					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*11+0.5f, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*11, white);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*10+0.5f, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*10, white);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*9+0.5f, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*9, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*8+0.5f, white);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*8, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*7+0.5f, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*7, blue);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*6+0.5f, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*6, blue);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*5+0.5f, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*5, red);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*4+0.5f, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*4, red);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*3+0.5f, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*3, yellow);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*2+0.5f, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11*2, yellow);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11+1.5f, black);
					cv.drawCircle(p1.x+40+xoff, p1.y, p1.x/11, yellow);
					cv.drawCircle(p1.x+40+xoff, p1.y, 10, yellow);

					cv.drawLine(p1.x+40+xoff,p1.y+3 , p1.x+40+xoff,p1.y-3, black);
					cv.drawLine(p1.x+3+40+xoff,p1.y , p1.x+40+xoff-3,p1.y, black);

					if(sHolder!=null){
						if(p != null){

							if(p.treffer != null){
								for(ScoreHolder.Passe.Treffer t : p.treffer){
									if(t != null){
										// Same mapping as the first layout, but with factor 2.0
										// and whole points: cordX 50 gives x 140 + xoff.
										cv.drawCircle((int)(t.cordX/100.0*p1.x*2.0)+40+xoff, (int)(t.cordY*2.0)+yoff,(float)3.4, black);
										cv.drawCircle((int)(t.cordX/100.0*p1.x*2.0)+40+xoff, (int)(t.cordY*2.0)+yoff, 3, white);
									}
								}
							}					
						}
					}
					cv.drawText(Passe+".", 40+xoff, 20+yoff, text);
					Arrays.sort(p.treffer, ScoreHolder.Passe.Treffer.SLOTS);
					int sum1 = 0;	
					// Only slots 0–2 are printed and summed here, at the same x positions as the
					// first layout's first row.
					for(int i = 0; i <3; i++){
						if(p.treffer[i] != null){
							switch(i){
							case 0:
								if(p.treffer[i].Ringzahl == 10){
									if(p.treffer[i].isX){
										cv.drawText("X",i*49+x1+3, y1,pn);
									}else{
										cv.drawText(p.treffer[i].Ringzahl+"", i*49+x1-5, y1,pn);
									}
								}else{
									cv.drawText(p.treffer[i].Ringzahl+"", i*49+x1+3, y1,pn);
								}
								break;
							case 1:
								if(p.treffer[i].Ringzahl == 10){
									if(p.treffer[i].isX){
										cv.drawText("X",i*50+x1+5, y1,pn);
									}else{
										cv.drawText(p.treffer[i].Ringzahl+"", i*49+x1-2, y1,pn);
									}
								}else{
									cv.drawText(p.treffer[i].Ringzahl+"", i*50+x1+5, y1,pn);
								}
								break;
							case 2:
								if(p.treffer[i].Ringzahl == 10){
									if(p.treffer[i].isX){
										cv.drawText("X",i*50+x1+5, y1,pn);
									}else{
										cv.drawText(p.treffer[i].Ringzahl+"", i*49+x1+3, y1,pn);
									}
								}else{
									cv.drawText(p.treffer[i].Ringzahl+"", i*50+x1+5, y1,pn);
								}
								break;
							}
							sum1+= p.treffer[i].Ringzahl;
						}
					}
					// Counters run over every slot of the sorted array, not only the three printed
					// ones.
					for(ScoreHolder.Passe.Treffer t : p.treffer){
						if(t!=null){
							if(t.Ringzahl==10){
								zC++;
							}
							if(t.Ringzahl==9){
								nC++;
							}
							if(t.Ringzahl!=0){
								tr++;
							}
						}
					}
					Paint pg = new Paint();
					pg.setTextSize(35);
					// pl holds the previous end's sum. On every second end (second is true), pag is
					// the sum of the pair, and only pair sums are added to ges. Ends 1 and 2 give
					// one pair total, ends 3 and 4 the next, and so on.
					int pag = sum1+pl;
					// For example, with ends of 25 and 27, end 2 gives pag 52 and ges grows by 52;
					// end 3 starts with pl 27, but its pag is not used.
					pl = sum1;
					
					// Even ends print their sum one point higher, and also print the pair total
					// and the running total at y1-21, between the two ends' rows.
					if(second){
						cv.drawText(sum1+"", 758, y1-1, pn);
					}else{
						cv.drawText(sum1+"", 758, y1, pn);
					}
					if(second){
						cv.drawText(pag+"", 810, y1-21, pg);
					}
					if(second){
						ges+= pag;
					}
					if(second){
						if(Passe != 1){
							cv.drawText(ges+"", 870, y1-21, pg);
						}
					}
					if(second){
						// Trace: end 1 prints at 595 and y1 becomes 638; end 2 prints its sum at
						// 637 and the pair total at 617, then y1 becomes 637 + 43 = 680 for end 3,
						// so each pair takes 85 points.
						y1--;
					}
					
					y1+= 43;
					if(second){
						second = false;
					}else{
						second = true;
					}
					yoff+=230;
					Passe++;
				}
				cv.drawText(sHolder.Name+"",580,350, text);
				// Same header as the first layout, with the date 20 points lower.
				Date d1 = new Date((sHolder.Wetter.location.getSunrise()*1000L));
				SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd. MMMM yyy");
				String datum = sdf.format(d1);
				cv.drawText(datum+"",700,210, text);
				int y = 990;
				String[] lines = sHolder.Wetter.GetReadable().split("\n");
				for(String s : lines){
					cv.drawText(s,270,y,text);
					y+=25;
				}
				// Footer: the overall total, the hit count, the count of 10s and the count of 9s.
				cv.drawText(ges+"",872,1023, pn);
				cv.drawText(tr+"",640,1147, pn);
				cv.drawText(zC+"",755,1147, pn);
				cv.drawText(nC+"",880,1147, pn);
				document.finishPage(page);

				// Same temp.pdf merge as the first layout, with schusszettelhalle.pdf underneath.
				File f = new File(getFilesDir()+"/temp.pdf");
				if(!f.exists())
				{
					f.createNewFile();
				}
				FileOutputStream fout = new FileOutputStream(f);	           	                
				document.writeTo(fout);
				fout.flush();
				fout.close();
				document.close();
				PdfReader templateReader;
				templateReader = new PdfReader(new File(getFilesDir()+"/temp.pdf").getPath());
				PdfReader reader = new PdfReader(am.open("schusszettelhalle.pdf"));	                
				PdfStamper stamper = new PdfStamper(templateReader, new FileOutputStream(file));
				PdfImportedPage iPage = stamper.getImportedPage(reader, 1);
				PdfContentByte cb = stamper.getUnderContent(1);
				cb.addTemplate(iPage, 0, 0);
				stamper.close();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}catch(Exception e){
				Toast.makeText(MainMenu.this, "Export fehlgeschlagen.", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}



}
