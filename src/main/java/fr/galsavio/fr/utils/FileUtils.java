/*
 * Helpers that turn screens and downloaded documents into shared files. A view snapshot becomes a
 * PNG, remote documents fetched through the API client are written to the cache, and intents mail
 * or share them through FileProvider URIs. The static uris and pdfFile are shared across calls:
 * sendMailWithFilesAttachment resets uris, adds the screenshot, then adds the PDF in the download
 * callback, and sendMail reads uris last. downloadFile passes bytes through, or decodes a base64
 * field when the response parses as a JSON object.
 */
package fr.galsavio.fr.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.ui.views.LoadingView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FileUtils {
	private static File pdfFile;
	/**
	 * Content URIs for the next mail; reset at the start of each sendMailWithFilesAttachment and
	 * read by sendMail.
	 */
	private static ArrayList<Uri> uris = new ArrayList<>();

	/**
	 * Draws the background (or white when there is none), then the view, onto an ARGB bitmap of
	 * the view's current size; createBitmap throws if the view has zero width or height.
	 */
	public static Bitmap getBitmapFromView(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Drawable bgDrawable = v.getBackground();
		if (bgDrawable != null) {
			bgDrawable.draw(c);
		} else {
			c.drawColor(Color.WHITE);
		}
		v.draw(c);
		return b;
	}

	/**
	 * Attaches a PNG of rootView when one is given, downloads linkPdf, then opens a mail app; the
	 * mail still opens when the download fails, just without the PDF.
	 */
	public static void sendMailWithFilesAttachment(final FragmentActivity activity, View rootView, String linkPdf, String pdfName, final String mailText, final String subject) {
		uris = new ArrayList<>();
		if (rootView != null) {
			try {
				Bitmap backroundBmp = getBitmapFromView(rootView);
				File bmpFile = null;
				if (backroundBmp != null) {
					try {
						File tmpFile = new File(activity.getCacheDir(), pdfName + ".png");
						FileOutputStream out = new FileOutputStream(tmpFile);
						backroundBmp.compress(Bitmap.CompressFormat.PNG, 90, out);
						out.close();
						// Deletion is deferred to VM exit, so the file stays readable while the
						// mail app uses it.
						tmpFile.deleteOnExit();
						bmpFile = tmpFile;
					} catch (SecurityException | FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bmpFile != null) {
					Uri contentUri = FileProvider.getUriForFile(activity, "fr.galsavio.fr.provider", bmpFile);
					if (contentUri != null)
						uris.add(contentUri);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// The overlay covers the whole window and is closed in both callbacks before sendMail.
			final LoadingView loadingView = new LoadingView(activity);
			activity.getWindow().addContentView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			FileUtils.downloadFile(linkPdf, new Callback<byte[]>() {

				@Override
				public void success(byte[] byteData) {
					if (loadingView != null) {
						loadingView.close();
					}
					pdfFile = null;
					if (byteData != null) {
						try {
							File tmpFile = new File(activity.getCacheDir(), "Document.pdf");
							FileOutputStream out = new FileOutputStream(tmpFile);
							out.write(byteData);
							out.close();
							pdfFile = tmpFile;
						} catch (SecurityException | FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// pdfFile is cleared first, so a failed write attaches no PDF from an
					// earlier call.
					if (pdfFile != null) {
						Uri contentUri = FileProvider.getUriForFile(activity, "fr.galsavio.fr.provider", pdfFile);
						if (contentUri != null)
							uris.add(contentUri);
					}
					// sendMail runs only here or on failure, after the download, so uris then
					// holds both attachments.
					FileUtils.sendMail(activity, mailText, subject);
				}

				@Override
				public void failure(BREDError error) {
					if (loadingView != null) {
						loadingView.close();
					}
					FileUtils.sendMail(activity, mailText, subject);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Downloads linkPdf, writes it to the cache as fileName.pdf and opens a share chooser;
	 * callback.success(true) fires as soon as data arrives, before the file is written.
	 */
	public static void getSharePdf(final FragmentActivity activity, String linkPdf, String fileName, final Callback<Boolean> callback) {
		try {
			downloadFile(linkPdf, new Callback<byte[]>() {

				@Override
				public void success(byte[] byteData) {
					if (callback != null) {
						callback.success(true);
					}
					pdfFile = null;
					if (byteData != null) {
						try {

							File tmpFile = new File(activity.getCacheDir(), fileName + ".pdf");
							Log.e("DEBUG_PDF", "PDF SIZE : " + tmpFile.getTotalSpace());
							Log.e("DEBUG_PDF", "PDF SIZE : " + byteData.length);

							FileOutputStream out = new FileOutputStream(tmpFile);
							out.write(byteData);
							out.close();
							pdfFile = tmpFile;
							Log.e("DEBUG_PDF", "PDF SIZE : " + tmpFile.getTotalSpace());
						} catch (SecurityException | FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// If the write failed, contentUri stays null and the share intent carries no
					// stream.
					Uri contentUri = null;
					if (pdfFile != null) {
						contentUri = FileProvider.getUriForFile(activity, "fr.galsavio.fr.provider", pdfFile);
					}

					try {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("application/pdf");
						sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
						sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						activity.startActivity(Intent.createChooser(sendIntent, "Partage de document"));
					} catch (ActivityNotFoundException e) {
						BREDError error = new BREDError("Échec de la demande", "Impossible de trouver un lecteur de document sur votre smartphone.", 0);
						AlertDialogBuilder.errorDialog(error, activity);
					}
				}

				@Override
				public void failure(BREDError error) {
					if (callback != null) {
						callback.failure(error);
					}
				}
			});
		} catch (Exception e) {
			if (callback != null) {
				callback.failure(new BREDError("Échec de la demande", "Le document n'a pu être récupéré. Merci de d'essayer ultérieurement.", 0));
			}
		}
	}

	/**
	 * Builds one ACTION_SEND_MULTIPLE intent of type message/rfc822 so mail apps handle it, and
	 * attaches every URI in uris.
	 */
	private static void sendMail(Context context, String mailText, String subject) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.setType("message/rfc822");

		if (subject != null) {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (uris != null) {
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		if (mailText != null && !mailText.isEmpty()) {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailText);
		} else {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailText);
		}
		try {
			context.startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches raw bytes; when the body parses as a JSON object they are replaced by the decoded
	 * fluxPdf field. Any other body, or a parse or decode error, passes the raw bytes on
	 * unchanged.
	 */
	public static void downloadFile(String linkPdf, final Callback<byte[]> callback) {
		BREDVolleyApiClient.getInstance().getRawData(linkPdf, new Callback<Object[]>() {
			@Override
			public void success(Object[] data) {
				Object jsonObject = null;
				byte[] bytesDocument = (byte[]) data[0];

				try {

					// Uses the platform default charset; this string serves only the JSON parse.
					String strData = new String((byte[]) data[0]);

					// Ne tienne pas compte du saut de ligne ni entre propriétés
					strData = strData.replaceAll("\n", "");

					JSONTokener tokener = new JSONTokener(strData);

					jsonObject = tokener.nextValue();

					if (jsonObject instanceof JSONObject) {
						JSONObject json = (JSONObject) jsonObject;
						String base64Data = json.optString("fluxPdf");
						base64Data = base64Data.trim();
						base64Data = base64Data.replaceAll("\n", "");
						base64Data = base64Data.replaceAll("\r", "");

						bytesDocument = Base64.decode(base64Data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.success(bytesDocument);
			}

			@Override
			public void failure(BREDError breDError) {
				Log.e("DEBUG", "addErrorMessage normal ");
				// Handle error
				callback.failure(breDError);
			}
		});
	}

	@SuppressWarnings("unused")
	public static byte[] getBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	/**
	 * Uses decimal units of 1000 with French suffixes and two decimals, so 1500 gives "1.50 Ko" or
	 * "1,50 Ko" depending on the locale and 500 gives "0.50 Ko"; sizes of 1000 Go and above give
	 * an empty string.
	 */
	public static String getStringSizeLengthFile(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		float sizeKb = 1000.0f;
		float sizeMo = sizeKb * sizeKb;
		float sizeGo = sizeMo * sizeKb;
		float sizeTo = sizeGo * sizeKb;
		if (size < sizeMo)
			return df.format((float) size / sizeKb) + " Ko";
		else if (size < sizeGo)
			return df.format((float) size / sizeMo) + " Mo";
		else if (size < sizeTo)
			return df.format((float) size / sizeGo) + " Go";
		return "";
	}

	/**
	 * createTempFile adds a random part to fileName, which must have at least three characters,
	 * and falls back to the default temp directory when storageDir is null.
	 */
	public static File createImageFile(Context context, String fileName) throws IOException {
		File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(fileName, ".jpg", storageDir);
	}
}
