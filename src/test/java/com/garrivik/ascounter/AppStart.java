package com.garrivik.ascounter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start: opens the two launcher screens in Robolectric, as the launcher does, and
 * writes what each shows to target/start-*.png. Not a test (surefire skips the name); run it with
 * mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		// Two saved rounds, so that the grid has tiles to show.
		File dir = new File(Environment.getExternalStorageDirectory(), "ArcheryScoreCounter");
		dir.mkdirs();
		for (String name : new String[] { "Halle", "Fita" }) {
			ScoreHolder round = new ScoreHolder(name.equals("Fita"));
			for (int i = 0; i < 9; i++) {
				ScoreHolder.Passe.Treffer t = new ScoreHolder.Passe.Treffer();
				t.cordX = 30 + i * 5;
				t.cordY = 60 - i * 3;
				t.Ringzahl = 7;
				round.AddTreffer(t);
			}
			try (FileWriter w = new FileWriter(new File(dir, name + ".ascj"))) {
				w.write(new Gson().toJson(round));
			}
		}
		png(Robolectric.buildActivity(MainMenu.class).setup().get(), "start-MainMenu.png");
		png(Robolectric.buildActivity(Menue.class).setup().get(), "start-Menue.png");
	}

	static void png(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/" + name);
	}
}
