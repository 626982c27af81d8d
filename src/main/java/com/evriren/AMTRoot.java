/*
 * Connects the native game engine to the Android side. The native methods carry results and events
 * into native code, while the static Java methods do platform work: text rasterization, dialogs,
 * network tasks, text fields, purchases, ads, social login, game services and device queries. Most
 * Java methods go through the activity kept in msActivity, which the constructor sets and
 * onDestroy clears, and they do nothing or return false or an empty string while it is null. UI
 * work is posted with runOnUiThread, and answers come back through a native callback carrying the
 * opaque callback value that came with the request. initFonts must run before renderText or
 * createTextField can use a font, and renderText reuses msTextPaint, msLineInfos and msTextBitmap
 * between calls.
 */
package com.evriren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

//------------------------------------------------------------------------------------------------------

public class AMTRoot
{
    /**
     * Values cross to the engine as ordinals, since getNetType returns ordinal(), so reordering or
     * inserting constants changes the numbers the engine receives.
     */
    public enum NetworkType
    {
    	ntNoNet,			// None of network connected
    	ntWiFi,
    	nt3G,				// Exact value is unknown
    	ntUnknown,
    	ntLAN,
    	/**
    	 * Count sentinel equal to the number of real types; getNetType never returns it, nor
    	 * ntLAN.
    	 */
    	numNetTypes,
    }



	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// (private)
	private static AMTActivity msActivity;
	/**
	 * Each rendered line takes three slots in msLineInfos, so this caps a single renderText call
	 * at 128 lines; one line more makes the call fail rather than truncate.
	 */
	private static final int MaxTextLinesCount = 128;
	/**
	 * Reused by the next renderText when the required width and height match; otherwise it is
	 * recycled and replaced, and onDestroy recycles it.
	 */
	private static Bitmap msTextBitmap;
	/**
	 * Per-line layout from renderText, three ints per line: start char index, exclusive end index
	 * and width in pixels rounded up. A negative width marks the last line as cut short, to be
	 * drawn with EllipsisText appended.
	 */
	private static int[] msLineInfos = new int[MaxTextLinesCount*3];
	/**
	 * This paint is shared between calls. Each call sets its colour and underline; the typeface
	 * stays from an earlier call when the font name is unknown.
	 */
	private static TextPaint msTextPaint = new TextPaint();
	private static final String EllipsisText = "...";
	/**
	 * Maps a font file name without its extension to its Typeface. It stays null until initFonts
	 * creates the table, and becomes null again after onDestroy; renderText and
	 * createTextFieldImpl return early while it is null.
	 */
	private static Hashtable<String, Typeface> msFonts = null;
	/**
	 * Decoders for the text bytes renderText receives; the UTF-32 one is little-endian, four bytes
	 * per code point with the low byte first.
	 */
	private static Charset msUTF8Charset = Charset.forName("UTF-8");
	private static Charset msUTF32Charset = Charset.forName("UTF-32LE");



	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// (native)
	public static void nativeCrashed() {}

	/**
	 * Native methods are bound through JNI to the loaded native library; calling one before that
	 * library is loaded throws UnsatisfiedLinkError. In this class the long callback and address
	 * arguments are opaque values, only passed back as they were received.
	 */
	public static native boolean init(String appKey, String appSecret, String appName, String bundleId, String dataDir, String cacheDir, String language, String country, String deviceId, String deviceModel, float density);
	public static native void shutdown();
    public static native int multiplayerNeedRunInBg();
	public static native void process();
	public static native void onActivate();
	public static native void onDeactivate();
	public static native void onEnterBackground();
	public static native void onResumeForeground();

	public static native void onInputEvent(float x[], int xC, float y[], int yC, int etype);
	public static native void onDownloadComplete(String url, long callback, byte[] data, int length);
	public static native boolean onDownloadProgress(String url, long callback, int fullsize, int downloadedsize);
	public static native boolean onDownloadStreaming(String url, long callback, byte[] data, int length);
	public static native void onRequestDataSizeComplete(String url, long callback, int fullDataSize);
	public static native void onSendComplete(byte[] data, int length, long callback);
	public static native void onMessageBoxClosed(long callback);
	public static native void onPurchaseConsumed(String itemName, boolean success, String itemId, long finishCallbackAddress);
	public static native void onPurchaseFinish(String[] items, int[] states, String[] signedData, byte[][] signatures, long finishCallbackAddress);
	public static native void onPurchaseRequestProductInfoFinish(String[] items, String[] titles, String[] localizeds, boolean[] flags, long finishCallbackAddress);
    public static native void onRegisterPushNotification(boolean success, String error, long finishCallbackAddress);
    public static native void onReceivePushNotification(String params);
    public static native void onReceiveLocalNotification(int localNotificationId);
    public static native void onTextEntered(String text, long callback, boolean isProgrammatic);
	public static native void onRenderTextComplete(Bitmap bitmap, int w, int h);
	public static native void onAdPrepared(boolean success, long finishCallbackAddress);
	public static native void onAdReward(int rewardAmount, long finishCallbackAddress);
	public static native void onFacebookResult(boolean success, long requestedCallbackAddress, byte[] rawData, int rawDataLen);
	public static native void onBackBtnPressed();
	public static native void onSurfaceChanged(int w, int h);
	public static native void onGameCenterLoggedInStatusChanged(boolean loggedIn, boolean supported, long requestAddress);
	public static native void onGameCenterGetFriendsComplete(String data, long requestAddress);
	public static native void onGameCenterLoadAchievementsComplete(boolean success, String[] ids, String[] titles, String[] details, double[] percents, boolean[] isHiddens, boolean[] tries, long requestAddress);
	public static native void onGameCenterAchievementUpdated(boolean success, String achievementId, long requestAddress);
	public static native void onGameCenterLoadGameFinished(byte[] data, String key, long requestAddress);
	public static native void onGameCenterSaveGameFinished(boolean success, String key, long requestAddress);
	public static native int makeGSRequest(String host, String request);
	public static native void cancelGSRequest(int requestId);
	public static native String getAdServiceParams(int serviceType);
	public static native void onTrackingAttributionDataReceived(String jAttrData, long finishCallbackAddress);


	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// (public)
	public AMTRoot(final AMTActivity activity)
	{
		// The activity is stored in a static field, so the newest instance replaces any earlier
		// one for every static method here.
		msActivity = activity;
	}

	//----------------------------------------------------------------------------------------------------
	public void onDestroy(final AMTActivity activity)
	{
		// Only the activity currently registered clears the shared state, so destroying an older
		// activity after a new one has been constructed leaves the new one's state intact.
		if (msActivity == activity)
		{
			msActivity = null;
			msFonts = null;
			// Frees the bitmap's pixel memory at once; the reference is then dropped so renderText
			// allocates a fresh bitmap next time.
			if (msTextBitmap != null)
				msTextBitmap.recycle();
			msTextBitmap = null;
		}
	}

	//----------------------------------------------------------------------------------------------------
	public static void initFonts(AssetManager assetManager)
	{
		try
		{
			// Each entry of the assets fonts folder becomes one Typeface. If listing fails,
			// msFonts keeps its previous value, which is null on first use.
			String[] fontFiles = assetManager.list("fonts");
			msFonts = new Hashtable<String, Typeface>(fontFiles.length);
			for (int i = 0, count = fontFiles.length; i < count; ++i)
			{
				String fontFile = fontFiles[i];
				Typeface tf = Typeface.createFromAsset(assetManager, "fonts/" + fontFile);
				// The key is the file name up to its last dot, so "Title.ttf" is stored as
				// "Title", and renderText's fontName must match that. A name with no dot makes
				// substring throw; the catch below logs it, and the fonts before it stay
				// registered while the rest are missing.
				String fontName = fontFile.substring(0, fontFile.lastIndexOf('.'));
				msFonts.put(fontName, tf);
			}
		}
		catch (Exception e)
		{
			// Failures are only logged. Callers notice them only as renderText returning false
			// when no table was created, or as an unknown font name.
			AMTActivity.log("AMTRoot", "initFonts failed: " + e.getMessage());
		}
	}

	//----------------------------------------------------------------------------------------------------
	public static boolean renderText(byte[] textBytes, boolean isUTF32, int width, String fontName, int fontSize, int color, int fontStyle,
										int height, boolean alignMiddle, boolean is4444, boolean ellipsize, boolean isPowerOfTwo)
	{
		// Returns false without rendering when no activity is registered.
		if (msActivity == null)
			return false;
		// The font table must exist before the lookup below. fontName must also be non-null, since
		// Hashtable.get throws NullPointerException on a null key.
		if (msFonts == null || msTextPaint == null)
			return false;

		// Get font object
		Typeface tf = msFonts.get(fontName);
		if (tf != null)
			msTextPaint.setTypeface(tf);

		// Initialize paint object
		msTextPaint.setAntiAlias(true);
		msTextPaint.setSubpixelText(true);

		// Set text color
		msTextPaint.setARGB(255, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
		// The ARGB call above ignores the colour's top byte and forces alpha to 255, so 0x80FF8000
		// draws opaque red 255, green 128, blue 0. Any positive fontStyle only turns on underline.
		msTextPaint.setUnderlineText(fontStyle > 0);

		// isUTF32 selects UTF-32LE; otherwise the bytes are read as UTF-8. Character indices below
		// are UTF-16 positions in the decoded string.
		String text = new String(textBytes, (isUTF32) ? msUTF32Charset : msUTF8Charset);

		// A non-positive height means the text must fit in 1024 pixels.
		float maxHeight = (height > 0) ? height : 1024;

		// Find optimal size for this font
		float widths[] = new float[text.length()];
		// These hold the result of the last layout pass and are read after the loop: total height,
		// stored line count and widest stored line.
		int h, lines, maxLineWidth;
		float lineHeight;
		// Each pass lays the text out at the current size, then either stops or tries again one
		// size smaller. fontSize is decremented right after being applied, so it is one below the
		// size in use, and -1 signals failure. Example: a too-tall layout at fontSize 20 tries 19,
		// 18 and so on, down to size 1 at most.
		for (;;)
		{
			msTextPaint.setTextSize(fontSize);
			--fontSize;

			// Line pitch for this size, used to measure the total height and to place each
			// baseline.
			lineHeight = msTextPaint.getFontSpacing();
			// widths[i] becomes the advance of character i; cCount is how many characters were
			// measured and bounds every index below.
			int cCount = msTextPaint.getTextWidths(text, widths);

			lines = 0;
			maxLineWidth = 0;
			int lBeg = 0;
			// Splits the text into lines starting at lBeg. Each inner scan ends at a newline, at
			// the last space before an overflow, at the overflowing character, or at the end of
			// the text.
			while (lBeg < cCount)
			{
				int i = lBeg;
				int lEnd = -1;
				float lw = 0, lendlw = 0;
				while (i < cCount)
				{
					char c = text.charAt(i);
					// A newline ends the line and is consumed, so the next line starts after it;
					// its width is never added.
					if (c == '\n')
					{
						++i;
						break;
					}
					// Remembers the latest space, and the width before it, as the preferred break
					// point for word wrapping.
					if (c == ' ')
					{
						lEnd = i;
						lendlw = lw;
					}

					float nlw = lw + widths[i];
					// Wrapping happens only for a positive width; a width of 0 or less keeps each
					// paragraph on one line. The cast truncates, so 200.7 still fits a width of
					// 200.
					if ((int)nlw > width && width > 0)
					{
						// Breaks at the last space: the line rewinds to it, and the loop below
						// moves i past the spaces that follow, adding their widths so the
						// trailing-space trim can subtract them again. A newline among them is
						// consumed too. Example: for "ab cd", when "d" overflows, the stored line
						// becomes "ab" and the next line starts at "cd".
						if (lEnd >= 0)
						{
							i = lEnd;
							lw = lendlw;

							// Skip spaces after the break point (to prevent multi lines break)
							while (i < cCount)
							{
								c = text.charAt(i);
								if (c == '\n')
								{
									++i;
									break;
								}
								if (c == ' ')
									lw += widths[i++];
								else
									break;
							}

							break;
						}

						// A single glyph wider than the line still takes a whole line
						if (lw == 0)
						{
							++i;
							lw = width;
						}

						// With no space seen, the line ends right before the character that
						// overflowed, splitting the word there; that character starts the next
						// line.
						break;
					}
					lw = nlw;
					++i;
				}
				// A scan that consumed nothing would repeat forever, so the layout is aborted as a
				// failure instead.
				if (i != lBeg)
				{
					// Lines are stored only while slots remain; a 129th line fails the whole
					// render.
					if (lines < MaxTextLinesCount)
					{
						// With centring, leading spaces are dropped so they do not shift the line.
						// Trailing spaces and a final newline are always dropped, and each removed
						// space's width is taken off lw; the newline needs no width change because
						// its width was never added.
						int st = lBeg, end = i;
						// Skip spaces at line beginning
						if (alignMiddle)
							while (st < end && text.charAt(st) == ' ')
								lw -= widths[st++];
						// Remove spaces at line ending
						while (st < end)
						{
							char c = text.charAt(end - 1);
							if (c == ' ')
								lw -= widths[--end];
							else if (c == '\n')
								--end;
							else
								break;
						}

						// Store line info
						int idx = lines * 3;
						// Start, exclusive end and rounded-up width for this line; a width of
						// 100.2 is stored as 101.
						msLineInfos[idx] = st;
						msLineInfos[idx + 1] = end;
						msLineInfos[idx + 2] = (int)Math.ceil(lw);

						lBeg = i;
						++lines;
						maxLineWidth = Math.max(maxLineWidth, msLineInfos[idx + 2]);
					}
					else
					{
						// Too many lines ends the layout: fontSize -1 stops the size loop and
						// makes the check after it report failure.
						Log.e("text", "Too many lines in text");
						fontSize = -1;
						break;
					}
				}
				else
				{
					fontSize = -1;
					break;
				}
			}

			// The height covers whole lines, e.g. 3 lines at a pitch of 18.4 give ceil(55.2) = 56.
			h = (int)Math.ceil(lineHeight * lines);
			// Instead of shrinking, a text that is too tall can be cut to the lines that fit, with
			// the last kept line ending in EllipsisText.
			if (ellipsize && h > maxHeight)
			{
				// Counts how many whole lines fit, e.g. maxHeight 100 with pitch 30 keeps 3. If
				// not even one fits, the text falls back to shrinking.
				int newLines = (int)(maxHeight / lineHeight);
				if (newLines > 0)
				{
					float elw = msTextPaint.measureText(EllipsisText);
					int lineIdx = (newLines - 1) * 3;
					// Refills the last kept line from its start, adding characters while the
					// ellipsis plus text stays within width. i ends at the cut point and elw at
					// the combined width.
					int i = msLineInfos[lineIdx];
					int lEnd = msLineInfos[lineIdx+1];
					while (i < lEnd)
					{
						float lw = elw + widths[i];
						if (width < lw)
							break;
						++i;
						elw = lw;
					}
					// Truncation applies only if at least the ellipsis fits. With a width of 0 or
					// less, or an ellipsis wider than width, the size loop keeps shrinking
					// instead.
					if (elw <= width)
					{
						// Set new line count
						lines = newLines;
						// The cut line's end moves to i, and its width becomes the measured text
						// plus ellipsis. Entries for lines beyond newLines stay in msLineInfos but
						// are no longer read.
						msLineInfos[lineIdx + 1] = i;
						msLineInfos[lineIdx + 2] = (int)Math.ceil(elw);
						h = (int)Math.ceil(lines * lineHeight);
						maxLineWidth = 0;
						for (i = 0; i < lines; ++i)
							maxLineWidth = Math.max(maxLineWidth, msLineInfos[i * 3 + 2]);

						// Mark last line with negative width
						msLineInfos[lineIdx + 2] = -msLineInfos[lineIdx + 2];
						// Leaves the size loop at the current size, so an ellipsized result is not
						// shrunk further.
						break;
					}
				}
			}

			// Shrinks again only while the text is still too tall and a smaller size remains; the
			// failure flag -1 also ends the loop.
			if (h > maxHeight && fontSize > 0)
				continue;
			break;
		}

		// On failure nothing is drawn and the method returns false.
		if (fontSize < 0)
		{
			Log.e("text", "Couldn't render text");
			maxLineWidth = h = 0;
		}

		if (maxLineWidth > 0 && h > 0)
		{
			int w = maxLineWidth;
			// With isPowerOfTwo, each bitmap side rounds up to a power of two: a width of 300
			// gives 2^ceil(8.23) = 512 and a height of 56 gives 64. Otherwise the sides equal the
			// text size.
			int newWidth = (int)(isPowerOfTwo ? (Math.pow(2, Math.ceil(Math.log(w) / Math.log(2)))) : (Math.ceil(w)));
			int newHeight = (int)(isPowerOfTwo ? (Math.pow(2, Math.ceil(Math.log(h) / Math.log(2)))) : (Math.ceil(h)));
			// Reuse depends on size alone; the is4444 config is applied only when a new bitmap is
			// created.
			if (msTextBitmap == null || (msTextBitmap.getWidth() != newWidth || msTextBitmap.getHeight() != newHeight))
			{
				if (msTextBitmap != null)
					msTextBitmap.recycle();
				msTextBitmap = Bitmap.createBitmap(newWidth, newHeight, is4444 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
			}

			// Draw text to a bitmap
			Canvas canvas = new Canvas(msTextBitmap);
			msTextBitmap.eraseColor(Color.TRANSPARENT);// Set transparent color for a whole image

			float top = -msTextPaint.ascent();// Baseline of the first line
			// Lines are drawn at their index position, so a blank line (end equal to start) is
			// skipped yet still takes vertical space.
			for (int i = 0; i < lines; ++i)
			{
				int lidx = i * 3;
				int st = msLineInfos[lidx];
				int end = msLineInfos[lidx + 1];
				float lw = msLineInfos[lidx + 2];
				// The negative-width mark identifies the ellipsized line, which is drawn even when
				// no characters remain before the ellipsis.
				boolean ellipsized = lw < 0.0f;
				if (end > st || ellipsized)
				{
					if (ellipsized)
						lw = -lw;
					float x;
					// Centred lines are placed within the widest line, not within the bitmap,
					// which may be wider after power-of-two rounding.
					if (alignMiddle)
						x = (maxLineWidth - lw) * 0.5f;
					else
						x = 0;
					float y = i * lineHeight + top;
					if (ellipsized)
					{
						// Replacing text here does not affect other lines, because the ellipsized
						// line is always the last one stored.
						text = text.substring(st, end) + EllipsisText;
						canvas.drawText(text, 0, text.length(), x, y, msTextPaint);
					}
					else
						canvas.drawText(text, st, end, x, y, msTextPaint);
				}
			}

			// Send result to engine
			onRenderTextComplete(msTextBitmap, maxLineWidth, h);
		}
		else
			return false;

		// Returns true after onRenderTextComplete has been called with the used width and height,
		// which may be smaller than the bitmap itself.
		return true;
	}

	//----------------------------------------------------------------------------------------------------
	public static void showMessageBox(final String title, final String text, final long callback)
	{
		if (msActivity == null)
			return;

	    // The dialog is built on the UI thread. This method returns at once, and a close is
	    // reported later through onMessageBoxClosed.
	    msActivity.runOnUiThread(new Runnable()
		{
	        public void run()
	        {
            	// The activity can go away between posting and running, so it is checked again
            	// here.
            	if (AMTRoot.msActivity == null || AMTRoot.msActivity.isDestroying())
            		return;

            	AlertDialog.Builder msgBox = new AlertDialog.Builder(AMTRoot.msActivity);
            	msgBox.setTitle(title);
            	msgBox.setMessage(text);
            	// Not cancelable: back presses and outside taps cannot close the dialog, so only
            	// the button closes it.
            	msgBox.setCancelable(false);
            	// A zero callback means no close notification is wanted, so the button gets no
            	// listener.
            	if (callback == 0)
            		msgBox.setPositiveButton("OK", null);
            	else
            		msgBox.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
            			public void onClick(DialogInterface dialog, int which)
            			{
            				// The click comes later than the dialog's creation, so the activity is
            				// checked once more before handing off to the game thread.
            				if (AMTRoot.msActivity == null)// Secondary check
            					return;
            				// onMessageBoxClosed is invoked on the game thread rather than the UI
            				// thread.
            				AMTRoot.msActivity.runInGameThread(new Runnable()
            				{
                				public void run()
                				{
                	                AMTRoot.onMessageBoxClosed(callback);
                				}
                			});
            			}
            		});
            	// While the game services UI is visible and a callback is waiting, no dialog is
            	// shown and the close is reported right away. With a zero callback the dialog is
            	// shown regardless.
            	if (AMTRoot.msActivity.getGameCenter() != null &&
            			AMTRoot.msActivity.getGameCenter().isUIVisible() &&
            			callback != 0)
            	{
    				AMTRoot.msActivity.runInGameThread(new Runnable()
    				{
        				public void run()
        				{
        	                AMTRoot.onMessageBoxClosed(callback);
        				}
        			});
            	}
            	else
            		msgBox.show();
	        }
	    });
	}

	//----------------------------------------------------------------------------------------------------
	public static void showMessageBoxExt(final String title, final String text, final String btn, final long callback)
	{
		// Same flow as showMessageBox, except that the single button carries the caller's label
		// instead of "OK".
		if (msActivity == null)
			return;

	    msActivity.runOnUiThread(new Runnable()
		{
	        public void run()
	        {
            	if (AMTRoot.msActivity == null || AMTRoot.msActivity.isDestroying())
            		return;

            	AlertDialog.Builder msgBox = new AlertDialog.Builder(AMTRoot.msActivity);
            	msgBox.setTitle(title);
            	msgBox.setMessage(text);
            	msgBox.setCancelable(false);
            	if (callback == 0)
            		msgBox.setPositiveButton(btn, null);
            	else
            		msgBox.setPositiveButton(btn, new DialogInterface.OnClickListener()
					{
            			public void onClick(DialogInterface dialog, int which)
            			{
            				if (AMTRoot.msActivity == null)// Secondary check
            					return;
            				AMTRoot.msActivity.runInGameThread(new Runnable()
            				{
                				public void run()
                				{
                	                AMTRoot.onMessageBoxClosed(callback);
                				}
                			});
            			}
            		});
            	if (AMTRoot.msActivity.getGameCenter() != null &&
            			AMTRoot.msActivity.getGameCenter().isUIVisible() &&
            			callback != 0)
            	{
    				AMTRoot.msActivity.runInGameThread(new Runnable()
    				{
        				public void run()
        				{
        	                AMTRoot.onMessageBoxClosed(callback);
        				}
        			});
            	}
            	else
            		msgBox.show();
	        }
	    });
	}

	//----------------------------------------------------------------------------------------------------
	public static void loadDataFromURLAsync(final String url, final long completeCallback,
													final long progressCallback,
													final long streamCallback, final String postParams)
	{
		if (msActivity == null)
			return;

	    // The task is created and started on the UI thread; the call itself returns immediately.
	    msActivity.runOnUiThread(new Runnable()
		{
	        public void run()
	        {
	        	new DownloadTask(url, completeCallback, progressCallback, streamCallback, postParams).execute();
	        }
	    });
	}

	//----------------------------------------------------------------------------------------------------
	public static void requestDataSizeFromURLAsync(final String url, final long callback)
	{
		if (msActivity == null)
			return;

	    msActivity.runOnUiThread(new Runnable()
		{
	        public void run()
	        {
		        // Like the download, this returns at once, and the task receives the callback
		        // value for its answer.
		        new RequestDataSizeTask(url, callback).execute();
	        }
	    });
	}

	//----------------------------------------------------------------------------------------------------
	public static void sendDataAsync(final String url, final byte[] data, final long callback)
	{
		if (msActivity == null)
			return;

	    msActivity.runOnUiThread(new Runnable()
		{
	        public void run()
	        {
				// The posted task receives a reference to the same data array, not a copy.
				new SendTask(url, data, callback).execute();
	        }
	    });
	}

	//----------------------------------------------------------------------------------------------------
	public static void openURL(final String url)
	{
		if (msActivity == null)
			return;

        // Runs on the calling thread. A URL that no installed app can open raises an exception,
        // which is logged and otherwise ignored.
        try
        {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			msActivity.startActivity(i);
        }
        catch (Exception e)
        {
        	AMTActivity.log("AMTRoot", "Fail to open URL: " + e.getLocalizedMessage());
        }
	}

	//----------------------------------------------------------------------------------------------------
	public static boolean sendEmail(String emailTo, String subject, String text)
	{
		if (msActivity == null)
			return false;

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailTo});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        // The system chooser lists the apps that handle the message/rfc822 type; startActivity
        // runs on the calling thread.
        msActivity.startActivity(Intent.createChooser(emailIntent, "Select email application."));

        // true only means the chooser was started, not that a mail was sent.
        return true;
	}

    //----------------------------------------------------------------------------------------------------
    public static void onInitialLoadingComplete()
    {
    	// Forwards to the activity when one is registered; otherwise the call is dropped, and the
    	// same holds for the progress call below.
    	if (msActivity != null)
    		msActivity.onInitialLoadingComplete();
    }

    //----------------------------------------------------------------------------------------------------
    public static void onInitialLoadingProgress(int progress)
    {
    	if (msActivity != null)
    		msActivity.onInitialLoadingProgress(progress);
    }

	//----------------------------------------------------------------------------------------------------
	public static void createTextFieldImpl(int x, int y, final int w, final int h, String fontName, int fontSize,
			int maxLen, String defStr, int textColor, long textChangedListener, int kbdType,
			boolean alignCenter, boolean constranedBySize, boolean capitalize)
	{
		// Adds a view, so it must run on the UI thread; createTextField posts it there.
		if (msActivity == null)
			return;
		if (msFonts == null)
			return;

		// An unknown font name passes a null Typeface to MyTextField. fontName itself must not be
		// null, since Hashtable.get rejects a null key.
		Typeface tf = msFonts.get(fontName);
		final MyTextField tv = new MyTextField(msActivity, tf, fontSize, maxLen, defStr, textColor, textChangedListener, kbdType, alignCenter, constranedBySize, capitalize);

		// Add textfield to main layout
		RelativeLayout layout = (RelativeLayout)msActivity.findViewById(msActivity.getRValue("id.mainLayout"));
		// x and y become margins inside mainLayout, and w the fixed width; the height wraps the
		// content and is centred within h after layout.
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		layout.addView(tv, layoutParams);

		// Center text field vertically inside its bounds
		final ViewTreeObserver vto = tv.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			public void onGlobalLayout()
			{
				// Set new vertical position and align by center
				int height = tv.getHeight();
				// Centres the measured height within the requested h: y 100, h 60 and a measured
				// 40 give topMargin 110. A field taller than h moves up.
				layoutParams.topMargin += (h - height) / 2;
				tv.setLayoutParams(layoutParams);

				// Only the first layout pass is needed
				vto.removeGlobalOnLayoutListener(this);
			}
		});

		// Set focus on text field
		new Handler().postDelayed(new Runnable()
		{
			// Runs 200 ms later on the thread that called this method, after the field has been
			// added; any exception is logged.
			public void run()
			{
				try
				{
					// A synthetic press and release at (0, 0) of the field, followed by selectAll,
					// so typing replaces the current text.
					tv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					tv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
					tv.selectAll();
					// Half a second later, the field is raised above its siblings in the layout.
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							tv.bringToFront();
						}
					}, 500);
				}
				catch (Exception e)
				{
					AMTActivity.log("AMTRoot", "Exception was accoured in dispatchTouchEvent: " + e.getLocalizedMessage());
				}
			}
		}, 200);
	}

	/**
	 * Posts MyTextField.removeForced to the UI thread; true only reports that an activity was
	 * there to post to.
	 */
	public static boolean removeTextFieldForced()
	{
		if (msActivity == null)
			return false;

        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		MyTextField.removeForced();
        	}
        });

		return true;
	}

	//----------------------------------------------------------------------------------------------------
	public static boolean createTextField(final int x, final int y, final int w, final int h, final String fontName, final int fontSize,
			final int maxLen, final String defStr, final int textColor, final long textChangedListener, final int kbdType,
			final boolean alignCenter, final boolean constranedBySize, final boolean capitalize, final boolean isNumericInputOnly)
	{
		if (msActivity == null)
			return false;

        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		// Numeric-only input overrides kbdType with 1.
        		createTextFieldImpl(x, y, w, h, fontName, fontSize, maxLen, defStr, textColor, textChangedListener, isNumericInputOnly ? 1 : kbdType, alignCenter, constranedBySize, capitalize);
        	}
        });

		return true;
	}

	//----------------------------------------------------------------------------------------------------
	public static boolean purchaseRequestProductInfo(final String[] productIds, final String[] subscriptionIds, final long finishCallbackAddress)
	{
		// Each purchase request follows this shape: post to the UI thread, check the activity
		// again, then let the purchase center answer through the finish callback address.
		if (msActivity == null)
			return false;
        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.getPurchaseCenter().requestProductInfo(productIds, subscriptionIds, finishCallbackAddress);
        	}
        });
        // true only means the request was posted, not that it succeeded.
        return true;
	}

	public static boolean purchaseStart(final String product, final String itemName, final long finishCallbackAddress)
	{
		if (msActivity == null)
			return false;
        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.getPurchaseCenter().startPurchase(product, itemName, finishCallbackAddress);
        	}
        });
        return true;
	}

	public static boolean purchaseConsume(final String product, final String itemName, final long finishCallbackAddress)
	{
		if (msActivity == null)
			return false;
        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.getPurchaseCenter().consumePurchase(product, itemName, finishCallbackAddress);
        	}
        });
        return true;
	}

	public static boolean purchaseRestore(final long finishCallbackAddress)
	{
		if (msActivity == null)
			return false;
        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.getPurchaseCenter().restorePurchases(finishCallbackAddress);
        	}
        });
        return true;
	}

    public static boolean purchaseSubscribe(final String product, final String itemName, final String oldProduct, final long finishCallbackAddress)
    {
        if (msActivity == null)
            return false;
        msActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (msActivity != null)
                    msActivity.getPurchaseCenter().startSubscribe(product, itemName, oldProduct, finishCallbackAddress);
            }
        });
        return true;
    }

    public static boolean purchaseCollectForgotten(final long finishCallbackAddress)
    {
        if (msActivity == null)
            return false;
        msActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (msActivity != null)
                    msActivity.getPurchaseCenter().collectForgotten(finishCallbackAddress);
            }
        });
        return true;
    }

	public static boolean purchaseIsSubscriptionSupported()
	{
		if (msActivity == null)
			return false;
		// Both support queries run on the calling thread, not the UI thread.
		return msActivity.getPurchaseCenter().purchaseIsSubscriptionSupported();
	}

	public static boolean purchaseIsSubscriptionUpdateSupported()
	{
		if (msActivity == null)
			return false;
		return msActivity.getPurchaseCenter().purchaseIsSubscriptionUpdateSupported();
	}

	//----------------------------------------------------------------------------------------------------
	public static void deviceBGModeEnable(final boolean enable)
	{
		if (msActivity == null)
			return;

        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.setSleepModeEnable(enable);
        	}
        });
	}

	//----------------------------------------------------------------------------------------------------
	public static int getNetType()
	{
		if (msActivity != null)
		{
			// Starts as no network, which is also the result when the query throws.
			int result = NetworkType.ntNoNet.ordinal();
			try
			{
				ConnectivityManager cm = (ConnectivityManager)msActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		        // A network that is still connecting also counts as available.
		        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
		        {
		            int type = activeNetwork.getType();
		            // Both mobile types map to nt3G and WiMAX maps to ntWiFi. Any other connected
		            // type, Ethernet included, gives ntUnknown, not ntLAN.
		            switch (type)
		            {
		                case ConnectivityManager.TYPE_MOBILE:
		                case ConnectivityManager.TYPE_MOBILE_DUN:
		                    result = NetworkType.nt3G.ordinal();// Too much to detect exact network generation
		                    break;
		                case ConnectivityManager.TYPE_WIFI:
		                case ConnectivityManager.TYPE_WIMAX:
		                    result = NetworkType.ntWiFi.ordinal();
		                    break;
		                default:
		                    result = NetworkType.ntUnknown.ordinal();
		                    break;
		            }
		        }
			}
			catch (Exception e)
			{
				AMTActivity.log("AMTRoot", "Exception occured while retreiving network type: " + e.getLocalizedMessage());
			}
			return result;
		}
		return NetworkType.ntNoNet.ordinal();
	}

	public static void exitApp()
	{
		// Finishes the activity once; a call made while it is already finishing does nothing.
		if (msActivity != null && !msActivity.isFinishing())
			msActivity.finish();
	}

	//----------------------------------------------------------------------------------------------------
	public static String getPlatformParam(long param)
	{
		// Codes 0 to 8 select a value; any other code returns an empty string.
		String value = "";
		if (param == 0)
			value = android.os.Build.MODEL;
    	else if (param == 1)
    		value = "androidOS";
    	else if (param == 2)
    		value = android.os.Build.VERSION.RELEASE;
    	else if (param == 3)
    		value = TimeZone.getDefault().getID();
    	else if (param == 4)
    	{
    		// Whole hours of the standard offset, truncated toward zero and ignoring daylight
    		// saving: +5:30 (19800000 ms) gives 5 and -3:30 gives -3.
    		int timezone = (int)TimeUnit.HOURS.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS);
    		// Non-negative offsets get an explicit plus sign, so UTC yields "+0" and the examples
    		// above yield "+5" and "-3".
    		value = String.format("%s%d", ((timezone >= 0) ? "+" : ""), timezone);
    	}
    	else if (param == 5)
    		value = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    	else if (param == 6)
    	{
    		try
    		{
    			// A failure here returns an "Error:" string holding the exception text instead of
    			// the bundle id.
    			value = AMTActivity.get().getAppParams().bundleId;
    		}
    		catch(Exception e)
    		{
    			AMTActivity.log("AMTRoot", "Fail to get platform param for Bundle ID: " + e.toString());
    			value = "Error:" + e.toString();
    		}
    	}
    	else if (param == 7)
    		value = android.os.Build.MANUFACTURER;
    	else if (param == 8)
    		value = Locale.getDefault().getCountry();
    	// Every returned value has its parentheses turned into square brackets, e.g. a model "X
    	// (2)" becomes "X [2]".
    	if (value != null)
    		value = value.replace('(', '[').replace(')', ']');
		return value;
	}

	//----------------------------------------------------------------------------------------------------
	public static void prepareAd(final int service, final String ad_unit, final long finishCallbackAddress)
	{
		// Ads follow the purchase pattern: prepare and show are posted to the UI thread, and the
		// ad center answers through the finish callback.
		if (msActivity == null)
			return;
        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.getAdCenter().prepareAd(service, ad_unit, finishCallbackAddress);
        	}
        });
	}

	public static boolean hasAd(final int service, final String ad_unit)
	{
		if (msActivity == null)
			return false;
        // Unlike prepare and show, hasAd queries the ad center on the calling thread.
        return msActivity.getAdCenter().hasAd(service, ad_unit);
	}

	public static void showAd(final int service, final String ad_unit, final long finishCallbackAddress)
	{
		if (msActivity == null)
			return;
        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.getAdCenter().showAd(service, ad_unit, finishCallbackAddress);
        	}
        });
	}
	
	public static void facebookLogin(final long finishCallbackAddress)
	{
		if (msActivity == null)
			return;
        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.getFacebookManager().doLogin(finishCallbackAddress);
        	}
        });
	}
	
	public static void facebookLogout(final long finishCallbackAddress)
	{
		if (msActivity == null)
			return;
        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.getFacebookManager().doLogout(finishCallbackAddress);
        	}
        });
	}
	
	public static void facebookShare(final String contentUrl, final String shareMessage, final long finishCallbackAddress)
	{
		if (msActivity == null)
			return;
        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.getFacebookManager().doShare(contentUrl, shareMessage, finishCallbackAddress);
        	}
        });
	}
	
	public static void facebookLogPurchase(final double usdAmount, final String item)
	{
		if (msActivity == null)
			return;
        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.getFacebookManager().logPurchase(usdAmount, item);
        	}
        });
	}

    public static String getTrackingUID()
    {
        return AdCenter.getTrackingUID();
    }

	public static void getTrackingAttribution(long finishCallbackAddress)
    {
        AdCenter.getTrackingAttributionData(finishCallbackAddress);
    }

	//----------------------------------------------------------------------------------------------------
	public static void setWaitDialogVisible(final boolean visible)
	{
		if (msActivity == null)
			return;

        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null)
        			msActivity.setWaitDialogVisible(visible);
        	}
        });
	}

	/**
	 * Language code only, without the country that platform param 5 appends.
	 */
	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	public static boolean createContextForLoading()
	{
		if (msActivity == null)
			return false;
		// Both context calls delegate to the activity and return its result, or false when no
		// activity is registered.
		return msActivity.createSharedGLContext();
	}

	public static boolean releaseContextForLoading()
	{
		if (msActivity == null)
			return false;
		return msActivity.releaseSharedGLContext();
	}

    public static void registerForPushNotification(final long finishCallbackAddress)
    {
        if (msActivity == null)
            return;
        msActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Registration uses the application context rather than the activity itself.
                if (msActivity != null)
                    C2DMReceiver.register(msActivity.getApplicationContext(), finishCallbackAddress);
            }
        });
    }

    public static boolean scheduleLocalNotification(final String title, final String text,
    			final int notificationId, final int seconds, final boolean vibrate,
    			final boolean sound, final String imagePath)
    {
        if (msActivity == null)
            return false;
        // Unlike registration, scheduling runs on the calling thread and returns
        // LocalNotification's result directly. The cancel calls below need no activity at all.
        return LocalNotification.schedule(title, text, notificationId, seconds, vibrate, sound, imagePath);
    }

    public static void cancelLocalNotification(final int notificationId)
    {
        LocalNotification.cancel(notificationId);
    }

    public static void cancelAllLocalNotifications()
    {
        LocalNotification.cancelAll();
    }

	public static void gameCenterSetStatusChecker(final long callback)
	{
		if (msActivity == null)
			return;

        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		// The game services object may be absent, so each posted call checks it as well as
        		// the activity.
        		if (msActivity != null && msActivity.getGameCenter() != null)
        			msActivity.getGameCenter().setLoggedInStatusCallbackAddress(callback);
        	}
        });
	}

	public static void gameCenterLogin()
	{
		if (msActivity == null)
			return;

        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null && msActivity.getGameCenter() != null)
        			msActivity.getGameCenter().login();
        	}
        });
	}

	public static void gameCenterLogout()
	{
		if (msActivity == null)
			return;

        msActivity.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
        		if (msActivity != null && msActivity.getGameCenter() != null)
        			msActivity.getGameCenter().logout();
        	}
        });
	}

	public static boolean gameCenterIsLoggedIn()
	{
		// Direct queries run on the calling thread and return false when no activity or game
		// services object exists.
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().isLoggedIn();
	}

	public static boolean gameCenterIsSupported()
	{
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().isSupported();
	}

	public static String gameCenterGetPlayerName()
	{
		// An empty string stands for no activity or no game services object, here and in the id
		// and e-mail getters.
		if (msActivity == null || msActivity.getGameCenter() == null)
			return "";
		return msActivity.getGameCenter().getPlayerName();
	}

	public static String gameCenterGetPlayerId()
	{
		if (msActivity == null || msActivity.getGameCenter() == null)
			return "";
		return msActivity.getGameCenter().getPlayerId();
	}

    public static String gameCenterGetPlayerEmail()
    {
        if (msActivity == null || msActivity.getGameCenter() == null)
            return "";
        return msActivity.getGameCenter().getPlayerEmail();
    }

	public static boolean gameCenterGetFriends(long callback)
	{
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		// Friends, achievements, scores and saved games forward the request and return the game
		// services object's own boolean result.
		return msActivity.getGameCenter().requestFriends(callback);
	}

	public static boolean gameCenterLoadAchievements(long callback)
	{
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().loadAchievements(callback);
	}

	public static boolean gameCenterUpdateAchievementProgress(String achievementId, double percent, long callback)
	{
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().updateAchievementProgress(achievementId, percent, callback);
	}

	public static boolean gameCenterShowAchievementsUI()
	{
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().showAchievementsUI();
	}

	public static boolean gameCenterSubmitScoreToLeaderboard(long score, String leaderboardId)
	{
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().submitScoreToLeaderboard(score, leaderboardId);
	}

	public static boolean gameCenterShowLeaderboardsUI(String leaderboardId)
	{
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().showLeaderboardsUI(leaderboardId);
	}

	public static boolean gameCenterSaveGame(byte[] data, String key, long callback)
	{
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().saveData(data, key, callback);
	}

	public static boolean gameCenterLoadGame(String key, long callback)
	{
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().loadData(key, callback);
	}

    //-----------------------------------------------------------------------
    public static long getTotalRAMkB()
    {
        // Fallback in kB, used when /proc/meminfo cannot be read.
        long totalRam = 716800;
        try
        {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();// First line holds the total memory
            Log.w("memory", line);
            // lets get the numbers (in kB)
            String[] tokens = line.split(" kB")[0].split(" ");
            // The number before " kB" is the total: "MemTotal:   3891240 kB" splits to "MemTotal:
            // 3891240", whose last space-separated token is 3891240. Only an IOException leads to
            // the fallback; a parse error propagates.
            totalRam = Integer.parseInt(tokens[tokens.length - 1]);
            reader.close();
        }
        catch (IOException ex)
        {
            // use default value
            AMTActivity.log("AMTRoot", "Fail to get RAM size!!! Default size is 1GB.");
            totalRam = 716800;
        }
        return totalRam;
    }

    //-----------------------------------------------------------------------
    public static String getCpuFrequency()
    {
        String cpu_freq = "";
        try
        {
            RandomAccessFile reader = new RandomAccessFile(
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            // The first line of the cpufreq file, unparsed; cpufreq reports this value in kHz. The
            // result is an empty string if the file cannot be read.
            cpu_freq = reader.readLine();
            reader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return cpu_freq;
    }
    
    //-----------------------------------------------------------------------
    public static long getAvailableStorageSpace(String path)
    {
    	long availb = -1;
    	try
    	{
	    	StatFs stat = new StatFs(path);
	    	// From API 18 the long getters are used. Before that, the int results are widened
	    	// before multiplying, so 2,000,000 blocks of 4096 bytes give 8,192,000,000, beyond int
	    	// range.
	    	if (android.os.Build.VERSION.SDK_INT >= 18)
	    		availb = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	    	else
	    		availb = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		AMTActivity.log("AMTRoot", "Exception occured while getting available storage space: " + e.toString());
    	}
    	// -1 reports that the path could not be queried.
    	return availb;
    }

    //-----------------------------------------------------------------------
    public static void logFirebaseEvent(final String category, final String action, final String label, final String value)
    {
    	// Looks the activity up through AMTActivity.get() rather than msActivity, and drops the
    	// event when that returns null.
    	AMTActivity activity = AMTActivity.get();
    	if (activity != null)
    		activity.logFirebaseEvent(category,  action, label, value);
    }
    
    //-----------------------------------------------------------------------
    public static void setFirebaseParam(final String param, final String value)
    {
    	AMTActivity activity = AMTActivity.get();
    	if (activity != null)
    		activity.setFirebaseParam(param, value);
    }

    //-----------------------------------------------------------------------
    public static String getUUID()
    {
    	String uuid = "";
    	try
    	{
    		// A random UUID in its 36-character text form, or an empty string if creation throws.
    		UUID uuidObj = UUID.randomUUID();
    		uuid = uuidObj.toString();
    	}
        catch (Exception e)
        {
        	AMTActivity.log("AMTRoot", "Exception occured while getting UUID string: " + e.toString());
        }
        return uuid;
    }
    
    //-----------------------------------------------------------------------
    public static void onGSRequestFinished(int requestId, boolean error, String result)
    {
    	// Hands the outcome to GSProtocolRequest, keyed by request id.
    	GSProtocolRequest.onFinished(requestId, error, result);
    }
}

//------------------------------------------------------------------------------------------------------
