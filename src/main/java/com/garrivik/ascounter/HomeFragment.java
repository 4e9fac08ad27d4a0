/*
 * Lists the saved score files in an external-storage folder as a grid of target thumbnails, and
 * lets the user open, delete, share or export one as a PDF score sheet. prepareList parses the
 * first line of each .ascj file as JSON into a ScoreHolder, draws a 512x512 target with its hits,
 * and fills two parallel lists that the GridviewAdapter shows. A tap hands the chosen file to
 * MainActivity through static fields. A long press opens a menu and sets a flag so the tap that
 * follows is ignored. Export draws the scores on an Android PdfDocument page, saves it as
 * temp.pdf, lays a bundled template page under it with iText, and opens the result.
 */
package com.garrivik.ascounter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class HomeFragment extends Fragment {

	/**
	 * Every path for opening, deleting, sharing and exporting is built as this folder's path plus
	 * "/" plus the grid name plus ".ascj", so names in listNames must be kept without the
	 * extension.
	 */
	File fext = new File(Environment.getExternalStorageDirectory()
			+ "/ArcheryScoreCounter/");

	/**
	 * Adapter position saved when "Löschen" is picked, and read later by the confirmation's "Ja"
	 * button.
	 */
	int pos;

	private GridviewAdapter mAdapter;

	private GridView gridView;

	/**
	 * Index i here is the thumbnail for index i of listNames; prepareList adds to both lists
	 * together.
	 */
	private ArrayList<Bitmap> listThumbnails;

	private ArrayList<String> listNames;

	/**
	 * onItemLongClick returns false, so the grid still delivers a click after a long press; this
	 * flag makes that one click skip opening the file and reset itself.
	 */
	private boolean longer = false;

	/**
	 * The message and spinner animation are applied only in onShow, so the caller must call
	 * show(); the export path shows the dialog and later cancels it on both success and failure.
	 */
	Dialog createDialog(final String Message) {
		Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.progressdialog);
		dialog.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogd) {
				ImageView iv = (ImageView) dialog.findViewById(R.id.spinnerprogress);
				TextView tv = (TextView) dialog.findViewById(R.id.txtDialog);
				tv.setText(Message);
				Animation a = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.spinner_holo_light);
				a.setDuration(10000);
				// Floors progress to steps of 1/120, so the 10-second spin advances in 120
				// discrete frames of about 83 ms each instead of turning smoothly.
				a.setInterpolator(new Interpolator() {
					private final int frameCount = 120;

					@Override
					public float getInterpolation(float input) {
						// For example input 0.5041 gives floor(60.49) = 60, and 60 / 120 = 0.5.
						return (float) Math.floor(input * frameCount) / frameCount;
					}
				});
				iv.startAnimation(a);
			}
		});

        // The back key cannot close this dialog, so whoever shows it must call cancel() or
        // dismiss() on every path.
        dialog.setCancelable(false);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container,
				false);
		// Must run before the adapter is built, because it replaces listNames and listThumbnails
		// with new lists.
		prepareList();
		mAdapter = new GridviewAdapter(getActivity(), listNames, listThumbnails);

		gridView = (GridView) rootView.findViewById(R.id.gridView1);
		gridView.setAdapter(mAdapter);

		// Three columns in portrait; any other orientation gets four.
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			gridView.setNumColumns(3);
		} else {
			gridView.setNumColumns(4);
		}

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (!longer) {
					// The chosen file goes to MainActivity through static fields rather than
					// intent extras, so both must be set before startActivity. newPass sets
					// newHalf to true instead.
					MainActivity.newHalf = false;
					File file = new File(fext.getPath() + "/"
							+ mAdapter.getItem(position) + ".ascj");
					MainActivity.ascFile = file;
					Intent i = new Intent(getActivity(), MainActivity.class);
					startActivity(i);
				}
				// Cleared on both branches, so only the single click that follows a long press is
				// swallowed.
				longer = false;
			}
		});

		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
                // A 50 ms pulse as feedback that the long press was recognised.
                Vibrator v = (Vibrator) getActivity().getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(50);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity(), R.style.DialogTheme);

                // Menu indices are fixed: 0 deletes, 1 shares and 2 exports, matching the switch
                // below.
                String[] fArray = new String[] { "Löschen", "Teilen", "PDF Erstellen" };
                builder.setTitle("Menü");

                // PDF export relies on android.graphics.pdf.PdfDocument, which exists only from
                // KitKat on. The shorter array keeps indices 0 and 1 unchanged.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    fArray = new String[] { "Löschen", "Teilen" };


				builder.setItems(fArray, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// Built from the long-pressed position and captured by the runnables
						// below, which run after this handler has returned.
						final File f = new File(fext.getPath() + "/"
								+ mAdapter.getItem(position) + ".ascj");
						switch (which) {
						case 0:
							pos = position;
							// Posts the confirmation 100 ms later on this thread's looper, so it
							// opens after the menu dialog has closed.
							Handler h1 = new Handler();
							Runnable r1 = new Runnable() {

								@Override
								public void run() {
									// ---------------AlertDialog---------------
									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity(), R.style.DialogTheme);
									builder.setTitle("Achtung");
									builder.setMessage("Möchtest du "
											+ mAdapter.getItem(position)
											+ " wirklich löschen?");
									builder.setPositiveButton(
											"Ja",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// listNames and listThumbnails are parallel lists, so
													// the same index must be removed from both.
													// Otherwise every later label gets the wrong
													// thumbnail. The index is looked up by name through
													// pos, not taken from the adapter position.
													int id = listNames
															.indexOf(mAdapter
																	.getItem(pos));
													listNames.remove(id);
													listThumbnails.remove(id);
													f.delete();
													// A new adapter over the same, now shortened, lists
													// is set so the grid redraws without rescanning the
													// folder.
													mAdapter = new GridviewAdapter(
															getActivity(),
															listNames,
															listThumbnails);
													gridView.setAdapter(mAdapter);
												}
											});
									builder.setNegativeButton(
											"Nein",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Nein
												}
											});
									AlertDialog dialog = builder.create();
									dialog.show();
								}

							};
							h1.postDelayed(r1, 100);
							break;

						case 1:
							Handler h = new Handler();
							Runnable r = new Runnable() {

								@Override
								public void run() {
									try {
										Intent shareIntent = new Intent();
										// ACTION_SEND with the file URI as the stream; the chooser
										// lets the user pick the receiving app. Any exception
										// while building or starting it shows the load-failed
										// toast.
										shareIntent.setAction(Intent.ACTION_SEND);
										shareIntent
												.putExtra(Intent.EXTRA_STREAM,
														Uri.fromFile(f));
										shareIntent.setType("text/plain");
										startActivity(Intent.createChooser(
												shareIntent, "Senden mit ..."));
									} catch (Exception e) {
										Toast.makeText(
												getActivity(),
												"Laden fehlgeschlagen. Datei fehlerhaft.",
												Toast.LENGTH_LONG).show();
										e.printStackTrace();
									}
								}

							};
							// A delay of 0 still queues the runnable, so it runs only after the
							// current click handling has finished.
							h.postDelayed(r, 0);
							break;
						case 2:
							Handler h2 = new Handler();
							// The export runs on this thread through the handler. Posting it one
							// second after pg.show() lets the dialog appear and start spinning
							// before the blocking work begins.
							final Dialog pg = createDialog("Exportiere ...");
							
							Runnable r2 = new Runnable() {

								@Override
								public void run() {
									ScoreHolder sHolder = null;
									try {

										// The file is read again by name, not taken from the
										// thumbnail data; only its first line is parsed, so the
										// JSON must be on a single line.
										InputStream instream = new FileInputStream(
												new File(fext.getPath() + "/"
														+ mAdapter.getItem(position)
														+ ".ascj"));
										if (instream != null) {
											InputStreamReader inputreader = new InputStreamReader(
													instream);
											BufferedReader buffreader = new BufferedReader(
													inputreader);

											Gson gs = new Gson();
											String s = buffreader.readLine();
											buffreader.close();
											sHolder = gs.fromJson(s,
													ScoreHolder.class);
										}
										// When the file is empty, Gson returns null for the null
										// line, so no export happens and the dialog is closed
										// without a message.
										if (sHolder != null) {
											ExportPDFChart(sHolder, f);
										}
										pg.cancel();
									} catch (Exception e) {
										pg.cancel();
										Toast.makeText(
												getActivity(),
												"Laden fehlgeschlagen. Datei fehlerhaft.",
												Toast.LENGTH_LONG).show();
										e.printStackTrace();
									}
								}
							};
							pg.show();
							h2.postDelayed(r2, 1000);

							break;
						}
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();

				// Set after the menu is shown, so the click the grid delivers next only clears the
				// flag.
				longer = true;
				return false;
			}
		});

		// ---------------AlertDialog---------------
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.DialogTheme);
		// The rating prompt is built on every onCreateView, but shown only under the checks
		// further down.
		builder.setMessage("Dann bewerte mich doch im Play Store!");
		builder.setTitle("Gefällt dir ArcheryScoreCounter?");
		builder.setPositiveButton("Bewerten",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Tries the Play Store app URI first; if no activity can handle it, falls
						// back to the same listing as a web URL.
						Uri uri = Uri.parse("market://details?id="
								+ getActivity().getApplicationContext()
										.getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ getActivity()
													.getApplicationContext()
													.getPackageName())));
						}
					}
				});
		builder.setNeutralButton("Später",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						//Später
					}
				});
		builder.setNegativeButton("Nein",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// An empty marker file in internal storage; once it exists the prompt is
						// never built into a show again, even after a restart.
						File f = new File(getActivity().getFilesDir()
								+ "/rate.no");
						try {
							f.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
		// Shown when no marker exists and the static flag is still false. The flag lives as long
		// as the class is loaded, so recreating the fragment does not show it again.
		File f2 = new File(getActivity().getFilesDir() + "/rate.no");
		if (!f2.exists())
			if (!shown) {
				shown = true;
				builder.create().show();
			}

		return rootView;
	}
	
	public static boolean shown;

	/**
	 * Colours used by prepareList for thumbnails. ExportPDFChart declares locals with the same
	 * names that hide these, so export text is black at size 20 while this text paint is white at
	 * size 32.
	 */
	Paint yellow = new Paint();
	Paint white = new Paint();
	Paint black = new Paint();
	Paint text = new Paint();
	Paint blue = new Paint();
	Paint red = new Paint();
	Paint green = new Paint();
	Paint bmpP = new Paint();

	/**
	 * Two branches with the same flow. isfita lays out two rows of three hits per end and counts X
	 * hits; the other branch uses one row per end, pairs ends for sums and counts hits, 10s and
	 * 9s. Each branch draws a small target per end down the left, score cells in a table from
	 * (605, 595), then name, date, weather and totals, before merging with a template asset.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	void ExportPDFChart(ScoreHolder sHolder, File file) {
		int xStart = 605;
		int yStart = 595;

		// The PDF is written beside the source file with the same name, for example Training.ascj
		// becomes Training.pdf.
		File file1 = new File(file.getAbsolutePath().replace(".ascj", ".pdf"));

		if (sHolder.isfita) {
			try {

				PdfDocument document = new PdfDocument();
				// One page, 1000 wide by 1414 high, numbered 1; every coordinate below is in this
				// space.
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
						1000, 1414, 1).create();

				Paint yellow = new Paint();
				Paint white = new Paint();
				Paint black = new Paint();
				Paint text = new Paint();
				Paint blue = new Paint();
				Paint red = new Paint();
				Paint green = new Paint();
				Paint bmpP = new Paint();

				bmpP.setAlpha(255);
				yellow.setARGB(255, 243, 209, 85);
				white.setARGB(255, 255, 255, 255);
				black.setARGB(255, 0, 0, 0);
				text.setARGB(255, 0, 0, 0);
				text.setTextSize(20);
				blue.setARGB(255, 40, 120, 255);
				red.setARGB(255, 255, 0, 0);
				green.setARGB(255, 0, 255, 0);

				// Top of the current end's drawing band: it starts at 40 and grows by 230 per end,
				// and the target's centre sits 100 below it.
				int offset = 40;
				int Passe = 1;

				PdfDocument.Page page = document.startPage(pageInfo);
				Canvas cv = page.getCanvas();

				// ges is the running total over all ends, xC counts hits flagged isX, and zC
				// counts hits scoring 10.
				int ges = 0;

				int xC = 0;
				int zC = 0;

				Paint pn = new Paint();
				pn.setTextSize(30);
				for (ScoreHolder.Passe p : sHolder.passen) {
					// center.x is 100, so center.x / 11 is 9 in integer division and ring radii
					// step by 9, from 99 down to 9, with the target drawn at x = 140.
					Point center = new Point(100, offset + 100);
					// Each ring is a black disk 0.5 wider under a coloured disk, drawn largest
					// first so each smaller ring covers the middle of the last, leaving thin
					// outlines.
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 11 + (float) 0.5, black);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 11, white);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 10 + (float) 0.5, black);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 10, white);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 9 + (float) 0.5, black);
					// In the black band the colours swap, giving a black ring with a white
					// outline.
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 9, black);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 8 + (float) 0.5, white);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 8, black);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 7 + (float) 0.5, black);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 7, blue);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 6 + (float) 0.5, black);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 6, blue);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 5 + (float) 0.5, black);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 5, red);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 4 + (float) 0.5, black);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 4, red);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 3 + (float) 0.5, black);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 3, yellow);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 2 + (float) 0.5, black);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) * 2, yellow);
					// The innermost ring gets a 1.5 outline, and a 10-radius yellow disk with a
					// 6-unit cross marks the centre.
					cv.drawCircle(center.x + 40, center.y, (center.x / 11) + (float) 1.5, black);
					cv.drawCircle(center.x + 40, center.y, (center.x / 11), yellow);
					cv.drawCircle(center.x + 40, center.y, 10, yellow);
					cv.drawLine(center.x + 40, center.y + 3, center.x + 40, center.y - 3, black);
					cv.drawLine(center.x + 3 + 40, center.y, center.x + 40 - 3, center.y, black);
					if (sHolder != null && p != null && p.treffer != null) {
						for (ScoreHolder.Passe.Treffer t : p.treffer) {
							if (t != null) {
								// Hit coordinates are percentages of the target. For example cordX
								// 50 gives 50 / 100 * 100 * 2.01 + 40 = 140.5, next to the centre
								// at 140, and cordY 50 gives 100 + offset, the centre's y.
								cv.drawCircle((float) (t.cordX / 100.0 * center.x * 2.01) + 40, (float) (t.cordY * 2.0) + offset, (float) 3.4, black);
								cv.drawCircle((float) (t.cordX / 100.0 * center.x * 2.01) + 40, (float) (t.cordY * 2.0) + offset, 3, white);
							}
						}
					}
					// End number printed at the top left of the band.
					cv.drawText(Passe + ".", 40, offset + 20, text);

					// Sorting happens after the hit dots are drawn, so it only reorders the score
					// cells. Empty slots sort last.
					Arrays.sort(p.treffer, ScoreHolder.Passe.Treffer.SLOTS);

					// The first three slots after sorting form the first row, summed into p1; each
					// cell's x comes from xStart plus the column index times about 50.
					int p1 = 0;
					for (int i = 0; i < 3; i++) {
						if (p.treffer[i] != null) {
							switch (i) {
							case 0:
								// A 10 prints as "X" when isX is set, otherwise as "10" moved a
								// few units left to fit two digits. For example a plain 7 in
								// column 1 goes at x = 605 + 50 + 5 = 660.
								if (p.treffer[i].Ringzahl == 10) {
									if (p.treffer[i].isX)
										cv.drawText("X", xStart + i * 49 + 3, yStart, pn);
									else
										cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 49 - 5, yStart, pn);
								} else {
									cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 49 + 3, yStart, pn);
								}
								break;
							case 1:
								if (p.treffer[i].Ringzahl == 10) {
									if (p.treffer[i].isX)
										cv.drawText("X", xStart + i * 50 + 5, yStart, pn);
									else
										cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 49 - 2, yStart, pn);
								} else {
									cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 50 + 5, yStart, pn);
								}
								break;
							case 2:
								if (p.treffer[i].Ringzahl == 10) {
									if (p.treffer[i].isX)
										cv.drawText("X", xStart + i * 50 + 5, yStart, pn);
									else
										cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 49 + 3, yStart, pn);
								} else {
									cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 50 + 5, yStart, pn);
								}
								break;
							}
							p1 += p.treffer[i].Ringzahl;
						}
					}
					// The second row, slots 3 to 5, sits 43 units lower. An array shorter than six
					// slots throws here, and the outer catch shows the export-failed toast.
					yStart += 43;
					int p2 = 0;
					for (int i = 0; i < 3; i++) {
						if (p.treffer[i + 3] != null) {
							switch (i) {
							case 0:
								if (p.treffer[i + 3].Ringzahl == 10) {
									if (p.treffer[i + 3].isX)
										cv.drawText("X", xStart + i * 49 + 3, yStart, pn);
									else
										cv.drawText(p.treffer[i + 3].Ringzahl + "", xStart + i * 49 - 5, yStart, pn);
								} else {
									cv.drawText(p.treffer[i + 3].Ringzahl + "", xStart + i * 49 + 3, yStart, pn);
								}
								break;
							case 1:
								if (p.treffer[i + 3].Ringzahl == 10) {
									if (p.treffer[i + 3].isX)
										cv.drawText("X", xStart + i * 50 + 5, yStart, pn);
									else
										cv.drawText(p.treffer[i + 3].Ringzahl + "", xStart + i * 49 - 2, yStart, pn);
								} else {
									cv.drawText(p.treffer[i + 3].Ringzahl + "", xStart + i * 50 + 5, yStart, pn);
								}
								break;
							case 2:
								if (p.treffer[i + 3].Ringzahl == 10) {
									if (p.treffer[i + 3].isX)
										cv.drawText("X", xStart + i * 50 + 5, yStart, pn);
									else
										cv.drawText(p.treffer[i + 3].Ringzahl + "", xStart + i * 49 + 3, yStart, pn);
								} else {
									cv.drawText(p.treffer[i + 3].Ringzahl + "", xStart + i * 50 + 5, yStart, pn);
								}
								break;
							}
							p2 += p.treffer[i + 3].Ringzahl;
						}
					}

					// The counters cover the whole treffer array, not only the six cells printed.
					for (ScoreHolder.Passe.Treffer t : p.treffer) {
						if (t != null) {
							if (t.Ringzahl == 10)
								zC += 1;
							if (t.isX)
								xC += 1;
						}
					}
					
					Paint pg2 = new Paint();
					pg2.setTextSize(35);
					// Example: p1 27 and p2 25 give pag 52. With 50 from earlier ends, ges becomes
					// 102 and is printed between the two rows; the first end shows no running
					// total.
					int pag = p1 + p2;
					cv.drawText(p1 + "", 758, yStart - 43, pn);
					cv.drawText(p2 + "", 758, yStart, pn);
					cv.drawText(pag + "", 810, yStart - 21, pg2);
					ges += pag;
					if (Passe != 1)
					cv.drawText(ges + "", 870, yStart - 21, pg2);

					// Each end uses 43 + 42 = 85 units of table height: end 1 rows fall at 595 and
					// 638, end 2 at 680 and 723.
					yStart += 42;
					
					offset += 230;
					Passe++;
				}
				cv.drawText(sHolder.Name + "", 580, 350, text);
				// The date comes from the weather data's sunrise value, taken as seconds and
				// multiplied by 1000 for Date. Weekday and month names follow the default locale.
				Date d = new Date(sHolder.Wetter.location.getSunrise() * 1000l);
				SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd. MMMM yyy");
				String datum = sdf.format(d);
				cv.drawText(datum, 700, 190, text);
				// Each line of the readable weather text is printed 25 units below the last,
				// starting at 990.
				String[] lines = sHolder.Wetter.GetReadable().split("\n");
				int height = 990;
				for (String s : lines) {
					cv.drawText(s, 270, height, text);
					height += 25;
				}
				// Grand total, count of 10s and count of X hits go at fixed positions in the
				// template's summary area.
				cv.drawText(ges + "", 872, 1105, pn);
				cv.drawText(zC + "", 670, 1147, pn);
				cv.drawText(xC + "", 770, 1147, pn);
				document.finishPage(page);

				// A scratch file in internal storage, rewritten on every export and then read back
				// as the base for the merge.
				File f = new File(getActivity().getFilesDir() + "/temp.pdf");

				if (!f.exists())
					f.createNewFile();

				FileOutputStream fout = new FileOutputStream(f);

				document.writeTo(fout);
				fout.flush();
				fout.close();
				document.close();
				
				// The drawn page becomes the base document, and page 1 of the bundled template is
				// imported and added to page 1's under-content, so the template lines lie beneath
				// the drawn scores.
				PdfReader templateReader = new PdfReader(new File(getActivity().getFilesDir() + "/temp.pdf").getPath());
			    PdfReader reader = new PdfReader(getActivity().getAssets().open("schusszettelfita.pdf"));
			        
			    PdfStamper stamper = new PdfStamper(templateReader, new FileOutputStream(file1));
			    PdfImportedPage iPage = stamper.getImportedPage(reader, 1);
			    PdfContentByte cb = stamper.getUnderContent(1);
			    cb.addTemplate(iPage, 0, 0);
			    stamper.close();

				// NO_HISTORY keeps the viewer activity out of the back stack once the user leaves
				// it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file1), "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			} catch (Exception e) {
				// Any failure, including a missing asset or no app to view PDFs, ends in this
				// toast.
				Toast.makeText(getActivity(), "Export fehlgeschlagen.", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else {
			// Indoor layout: one row of three hits per end, ends paired for sums, and counts of
			// scoring hits, 10s and 9s.
			try {

				PdfDocument document = new PdfDocument();
				// False on odd ends (1, 3, 5, ...) and true on even ends; it flips at the end of
				// every pass through the loop.
				boolean second = false;
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
						1000, 1414, 1).create();

				Paint yellow = new Paint();
				Paint white = new Paint();
				Paint black = new Paint();
				Paint text = new Paint();
				Paint blue = new Paint();
				Paint red = new Paint();
				Paint green = new Paint();
				Paint bmpP = new Paint();

				bmpP.setAlpha(255);
				yellow.setARGB(255, 243, 209, 85);
				white.setARGB(255, 255, 255, 255);
				black.setARGB(255, 0, 0, 0);
				text.setARGB(255, 0, 0, 0);
				text.setTextSize(20);
				blue.setARGB(255, 40, 120, 255);
				red.setARGB(255, 255, 0, 0);
				green.setARGB(255, 0, 255, 0);

				int offset = 40;
                int offsetx = 0;
				int Passe = 1;

				PdfDocument.Page page = document.startPage(pageInfo);
				Canvas cv = page.getCanvas();

				int ges = 0;

				int nC = 0;
				int zC = 0;
				int tr = 0;

				Paint pn = new Paint();
				pn.setTextSize(30);

				// p1 of the previous end, so an even end can print the sum of its pair.
				int pl = 0;

				for (ScoreHolder.Passe p : sHolder.passen) {
					
					// from the seventh end on, targets go into a second column
					if (Passe == 7){
						offset = 40;
						offsetx = 240;
					}
				
					Point center = new Point(100, offset + 100);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 11 + (float) 0.5, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 11, white);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 10 + (float) 0.5, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 10, white);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 9 + (float) 0.5, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 9, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 8 + (float) 0.5, white);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 8, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 7 + (float) 0.5, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 7, blue);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 6 + (float) 0.5, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 6, blue);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 5 + (float) 0.5, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 5, red);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 4 + (float) 0.5, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 4, red);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 3 + (float) 0.5, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 3, yellow);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 2 + (float) 0.5, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) * 2, yellow);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11) + (float) 1.5, black);
					cv.drawCircle(center.x + 40 + offsetx, center.y, (center.x / 11), yellow);
					cv.drawCircle(center.x + 40 + offsetx, center.y, 10, yellow);
					cv.drawLine(center.x + 40 + offsetx, center.y + 3, center.x + 40 + offsetx, center.y - 3, black);
					cv.drawLine(center.x + 3 + 40 + offsetx, center.y, center.x + 40 + offsetx - 3, center.y, black);
					if (sHolder != null && p != null && p.treffer != null) {
						for (ScoreHolder.Passe.Treffer t : p.treffer) {
							if (t != null) {
								// The same percentage mapping as the other branch, but with factor
								// 2.0 and cast to int.
								cv.drawCircle((int) (t.cordX / 100.0 * center.x * 2.0) + 40 + offsetx, (int) (t.cordY * 2.0) + offset, (float) 3.4, black);
								cv.drawCircle((int) (t.cordX / 100.0 * center.x * 2.0) + 40 + offsetx, (int) (t.cordY * 2.0) + offset, 3, white);
							}
						}
					}
					cv.drawText(Passe + ".", 40 + offsetx, offset + 20, text);

					// Sorting comes after the hit dots are drawn, and only the first three sorted
					// slots are printed.
					Arrays.sort(p.treffer, ScoreHolder.Passe.Treffer.SLOTS);

					int p1 = 0;
					for (int i = 0; i < 3; i++) {
						if (p.treffer[i] != null) {
							switch (i) {
							case 0:
								if (p.treffer[i].Ringzahl == 10) {
									if (p.treffer[i].isX)
										cv.drawText("X", xStart + i * 49 + 3, yStart, pn);
									else
										cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 49 - 5, yStart, pn);
								} else {
									cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 49 + 3, yStart, pn);
								}
								break;
							case 1:
								if (p.treffer[i].Ringzahl == 10) {
									if (p.treffer[i].isX)
										cv.drawText("X", xStart + i * 50 + 5, yStart, pn);
									else
										cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 49 - 2, yStart, pn);
								} else {
									cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 50 + 5, yStart, pn);
								}
								break;
							case 2:
								if (p.treffer[i].Ringzahl == 10) {
									if (p.treffer[i].isX)
										cv.drawText("X", xStart + i * 50 + 5, yStart, pn);
									else
										cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 49 + 3, yStart, pn);
								} else {
									cv.drawText(p.treffer[i].Ringzahl + "", xStart + i * 50 + 5, yStart, pn);
								}
								break;
							}
							p1 += p.treffer[i].Ringzahl;
						}
					}

					for (ScoreHolder.Passe.Treffer t : p.treffer) {
						if (t != null) {
							if (t.Ringzahl == 10)
								zC += 1;
							if (t.Ringzahl == 9)
								nC += 1;
							// tr counts every hit with a non-zero Ringzahl, so misses scored 0 are
							// left out.
							if (t.Ringzahl != 0)
								tr += 1;
						}
					}
					Paint pg2 = new Paint();
					pg2.setTextSize(35);
					// Example: end 1 scores 28, so pag is 28 + 0 and only 28 is printed; end 2
					// scores 27, so pag is 55, printed between the two rows, and ges grows by 55.
					int pag = p1 + pl;
					pl = p1;
					if (second) {
						cv.drawText(p1 + "", 758, yStart - 1, pn);
					} else {
						cv.drawText(p1 + "", 758, yStart, pn);
					}
					if (second) {
						cv.drawText(pag + "", 810, yStart - 21, pg2);
					}
					if (second)
						ges += pag;
					if (second && Passe != 1){
						cv.drawText(ges + "", 870, yStart - 21, pg2);
					}

					// Even ends move up 1 before the usual 43, so each pair of rows uses 85 units,
					// as each end does in the other layout.
					if (second)
						yStart -= 1;
					yStart += 43;
					if (second)
						second = false;
					else
						second = true;

					offset += 230;
					Passe++;
				}
				// Same header as the other branch, but the date sits at y 210 instead of 190.
				cv.drawText(sHolder.Name + "", 580, 350, text);
				Date d = new Date(sHolder.Wetter.location.getSunrise() * 1000l);
				SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd. MMMM yyy");
				String datum = sdf.format(d);
				cv.drawText(datum, 700, 210, text);
				String[] lines = sHolder.Wetter.GetReadable().split("\n");
				int height = 990;
				for (String s : lines) {
					cv.drawText(s, 270, height, text);
					height += 25;
				}
				// Totals go at the indoor template's positions: grand total, then hits, 10s and
				// 9s.
				cv.drawText(ges + "", 872, 1023, pn);
				cv.drawText(tr + "", 640, 1147, pn);
				cv.drawText(zC + "", 755, 1147, pn);
				cv.drawText(nC + "", 880, 1147, pn);
				document.finishPage(page);

				File f = new File(getActivity().getFilesDir() + "/temp.pdf");

				if (!f.exists())
					f.createNewFile();

				FileOutputStream fout = new FileOutputStream(f);

				document.writeTo(fout);
				fout.flush();
				fout.close();
				document.close();
				
				PdfReader templateReader = new PdfReader(new File(getActivity().getFilesDir() + "/temp.pdf").getPath());
			    // The indoor template asset, merged the same way as the other one.
			    PdfReader reader = new PdfReader(getActivity().getAssets().open("schusszettelhalle.pdf"));
			        
			    PdfStamper stamper = new PdfStamper(templateReader, new FileOutputStream(file1));
			    PdfImportedPage iPage = stamper.getImportedPage(reader, 1);
			    PdfContentByte cb = stamper.getUnderContent(1);
			    cb.addTemplate(iPage, 0, 0);
			    stamper.close();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file1), "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Export fehlgeschlagen.", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}

	}

	/**
	 * Asks for the season type and starts MainActivity for a new score, passing name, type and the
	 * new-score flag through static fields.
	 */
	public void newPass() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.DialogTheme);

		builder.setTitle("Menü");
		// Index 0 sets isFita to false and index 1 sets it to true; the switch relies on this
		// order.
		String[] fArray = new String[] { "Hallen-Saison", "Fita-Saison" };
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Built once before the dialog and reused by both menu choices.
		final Intent i = new Intent(getActivity(), MainActivity.class);

		builder.setItems(fArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Uses the name from default preferences, or the placeholder when none has
					// been saved.
					MainActivity.Name = prefs.getString("name", "<kein Name>");
					MainActivity.isFita = false;
					MainActivity.newHalf = true;
					startActivity(i);
					break;

				case 1:
					MainActivity.Name = prefs.getString("name", "<kein Name>");
					MainActivity.isFita = true;
					MainActivity.newHalf = true;
					startActivity(i);
					break;
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Rebuilds both lists from the folder, making one thumbnail per parsed file; the grid order is
	 * the order listFiles returns, which File does not guarantee.
	 */
	public void prepareList() {

		// Sets the field paints that the thumbnail drawing below uses.
		yellow.setARGB(255, 243, 209, 85);
		white.setARGB(255, 255, 255, 255);
		black.setARGB(255, 0, 0, 0);
		text.setARGB(255, 255, 255, 255);
		text.setTextSize(32);
		blue.setARGB(255, 40, 120, 255);
		red.setARGB(255, 255, 0, 0);
		green.setARGB(255, 0, 255, 0);

		listNames = new ArrayList<String>();
		listThumbnails = new ArrayList<Bitmap>();

		// Creates the folder on first run, so the listing has a directory to read.
		fext.mkdirs();
		File[] files = fext.listFiles();

		for (File f : files) {

			// Only names ending in "ascj" are parsed; other files are skipped without error.
			boolean ascj = f.getName().endsWith("ascj");

			try {
				if (ascj) {

					ScoreHolder sHolder = null;

					InputStream instream = new FileInputStream(f);

					// As in export, only the first line is read; an empty file leaves sHolder null
					// and produces a bare target with no hits.
					if (instream != null) {
						InputStreamReader inputreader = new InputStreamReader(
								instream);
						BufferedReader buffreader = new BufferedReader(
								inputreader);

						Gson gs = new Gson();
						String s = buffreader.readLine();
						buffreader.close();
						sHolder = gs.fromJson(s, ScoreHolder.class);
					}

					// The thumbnail is 512x512 with its centre at 256; 256 / 11 is 23, so radii
					// step by 23 from 253 down, each with a 2-pixel black outline.
					Bitmap bmp = Bitmap.createBitmap(512, 512,
							Bitmap.Config.ARGB_8888);
					Point center = new Point(256, 256);
					Canvas cv = new Canvas(bmp);

					Paint whiteText = new Paint();
					Paint blackText = new Paint();
					whiteText.setARGB(255, 255, 255, 255);
					blackText.setARGB(255, 0, 0, 0);
					whiteText.setTextAlign(Paint.Align.CENTER);
					whiteText.setTextSize(70);
					blackText.setTextAlign(Paint.Align.CENTER);
					blackText.setTextSize(70);
					blackText.setStyle(Paint.Style.STROKE);
					blackText.setStrokeWidth(5);

					cv.drawCircle(center.x, center.y, (center.x / 11) * 11 + 2, black);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 11, white);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 10 + 2, black);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 10, white);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 9 + 2, black);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 9, black);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 8 + 2, white);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 8, black);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 7 + 2, black);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 7, blue);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 6 + 2, black);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 6, blue);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 5 + 2, black);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 5, red);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 4 + 2, black);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 4, red);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 3 + 2, black);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 3, yellow);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 2 + 2, black);
					cv.drawCircle(center.x, center.y, (center.x / 11) * 2, yellow);
					cv.drawCircle(center.x, center.y, (center.x / 11) + 2, black);
					cv.drawCircle(center.x, center.y, (center.x / 11), yellow);
					cv.drawCircle(center.x, center.y, 10, yellow);
					cv.drawLine(center.x, center.y + 7, center.x, center.y - 7, black);
					cv.drawLine(center.x + 7, center.y, center.x - 7, center.y, black);
					// Hits from every end go on one target: coordinates are percentages scaled to
					// 512, so 50 maps to 256, the centre.
					if (sHolder != null)
						for (ScoreHolder.Passe pass : sHolder.passen) {
							if (pass != null) {
								for (ScoreHolder.Passe.Treffer t : pass.treffer) {
									if (t != null) {
										// A radius-11 black dot under a radius-9 white one gives
										// each hit a 2-pixel outline.
										cv.drawCircle(
												(int) (t.cordX / 100.0 * 512),
												(int) (t.cordY / 100.0 * 512),
												11, black);
										cv.drawCircle(
												(int) (t.cordX / 100.0 * 512),
												(int) (t.cordY / 100.0 * 512),
												9, white);
									}
								}
							}
						}

					// Name and thumbnail are added together and only after drawing succeeds, so a
					// file that throws adds to neither list and the two lists stay aligned.
					listThumbnails.add(bmp);
					listNames.add(f.getName().replace(".ascj", ""));
				}
			} catch (Exception e) {
				// A bad file is only logged; the loop goes on with the next file.
				e.printStackTrace();
			}

		}
	}

}
