package com.garrivik.ascounter.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's PDF backend, which Robolectric's native runtime lacks: a shadow of
 * PdfDocument's natives. Each page is drawn into a Bitmap through a native raster canvas, and
 * writeTo puts the pages, one image each at the page's size, into one PDF through iText.
 * Registered for every Robolectric run in robolectric.properties (graphicsMode=NATIVE).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	private static final Map<Long, List<Bitmap>> documents = new HashMap<>();
	private static long nextDocument = 1;

	@Implementation
	protected long nativeCreateDocument() {
		long document = nextDocument++;
		documents.put(document, new ArrayList<Bitmap>());
		return document;
	}

	@Implementation
	protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
			int contentLeft, int contentTop, int contentRight, int contentBottom) throws Exception {
		Bitmap page = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
		documents.get(document).add(page);
		Method initRaster = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
		initRaster.setAccessible(true);
		return (Long) initRaster.invoke(null, page.getNativeInstance());
	}

	@Implementation
	protected void nativeFinishPage(long document) {
	}

	@Implementation
	protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws Exception {
		Document pdf = new Document();
		PdfWriter writer = PdfWriter.getInstance(pdf, out);
		writer.setCloseStream(false);
		for (Bitmap page : documents.get(document)) {
			pdf.setPageSize(new Rectangle(page.getWidth(), page.getHeight()));
			pdf.setMargins(0, 0, 0, 0);
			if (pdf.isOpen()) {
				pdf.newPage();
			} else {
				pdf.open();
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			page.compress(Bitmap.CompressFormat.PNG, 100, png);
			Image image = Image.getInstance(png.toByteArray());
			image.scaleAbsolute(page.getWidth(), page.getHeight());
			image.setAbsolutePosition(0, 0);
			pdf.add(image);
		}
		pdf.close();
	}

	@Implementation
	protected void nativeClose(long document) {
		documents.remove(document);
	}
}
