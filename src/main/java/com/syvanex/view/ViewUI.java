/*
 * Hosts a remote web page as the app's user interface inside a WebView and exposes a JavaScript
 * object named "external" through which the page drives playback, volume, brightness, settings and
 * device discovery. Page calls land in JsBridge, which mostly forwards to the App given by setApp
 * and posts to the UI thread via app.runOnUiThread where views, the window or the audio manager
 * are touched. Results go back to the page as DOM CustomEvents whose names the page must first
 * register with the Register* calls; while a name is unset the result is dropped. Playback
 * position and subtitle updates enter the same event path through the send* methods. Key and touch
 * handlers remap gamepad buttons and count rapid presses to open the preferences.
 */
package com.syvanex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewUI extends WebView implements View.OnTouchListener {
	
	public final Context context;
	public App app;
	public JsBridge bridge;
	/**
	 * Number of presses in the current burst; countPresses resets it after a two second gap or
	 * once the threshold is reached.
	 */
	public int keyPressCount;
	/**
	 * Time in milliseconds of the last counted press, compared against the clock by countPresses.
	 */
	public long lastKeyTime;
	/**
	 * URL last passed to loadUrl; loadUi compares against it, and because it starts empty the
	 * first call always loads.
	 */
	public String loadedUrl = "";
	
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public ViewUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// In a layout editor preview the constructor stops here, so settings, client and bridge
		// are never set up and bridge stays null.
		if (isInEditMode()) {
			return;
		}
		
		setBackgroundColor(Color.TRANSPARENT);
		
		WebSettings settings = getSettings();
		
		bridge = new JsBridge();
		settings.setJavaScriptEnabled(true);
		// The page reaches the bridge as window.external, so this name must match what the page
		// script calls.
		addJavascriptInterface(bridge, "external");
		
		settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
		// 1024 * 1024 * 8 is 8,388,608 bytes for the application cache.
		settings.setAppCacheMaxSize(1024 * 1024 * 8);
		settings.setAppCacheEnabled(true);

		// Removing the delegate and marking the view unimportant keeps accessibility and autofill
		// services from walking the web content.
		setAccessibilityDelegate(null);
		setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_NONE);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		
		String userAgent = settings.getUserAgentString();
		// Prepends an app token and the platform name in parentheses, e.g. "(Android.TV)", to the
		// stock agent string before storing it back.
		userAgent = "HDHomeRunVIEW/20190801 (" + getPlatformName() + ") " + userAgent;
		getSettings().setUserAgentString(userAgent);
		
		SDAVSource.native_debug_msg("ViewUI", "User agent: " + userAgent);
		
		// Routes touches to onTouch below, which consumes gestures of three or more fingers.
		setOnTouchListener(this);

		setWebViewClient(new UiWebViewClient());
		setWebChromeClient(new UiChromeClient());
		
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}
	
	/**
	 * Builds the UI address from the stored host prefix preference and appends the platform as a
	 * query parameter. A new address is loaded and remembered; if it matches loadedUrl, playback
	 * is resumed instead with the Play arguments and position the bridge cached earlier. For
	 * example, a preference of "uibeta" on a TV gives a host starting with "uibeta." and a query
	 * of "?Platform=Android.TV".
	 */
	public void loadUi() {
		requestFocus();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String ui_version = preferences.getString(context.getString(R.string.preferences_ui_url_key), "ui");
		// A missing or blank preference falls back to the default "ui" prefix.
		if (!StringUtil.isNotBlank(ui_version)) {
			ui_version = "ui";
		}
        String urlString = "https://" + ui_version + ".hdhomerun.com/ui/android.html";

        SDAVSource.native_debug_msg("ViewUI", "Url: " + urlString);
        
		// The query is added after logging, so the log line shows the address without the platform
		// parameter.
		urlString += "?Platform=" + getPlatformName();

		if ((loadedUrl == null) || (urlString.compareTo(loadedUrl) != 0)) {
			loadUrl(urlString);
			loadedUrl = urlString;
		} else if (app != null) {
			// bridge.playArgs stays null until the page has called Play, and position is whatever
			// sendPosition last stored.
			app.startPlayback(bridge.playArgs);
			app.setPosition((int)bridge.position);
		}
		
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Joystick motion is left unconsumed so it goes on to the parent view or activity rather
		// than into the page.
		if (event.getSource() == InputDevice.SOURCE_JOYSTICK) {
			return false;
		}
    	return super.onGenericMotionEvent(event);
    }
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// While three or more pointers are down, every event is consumed so the page never sees
		// it. Only a pointer lift with that many fingers still down counts a press, so one
		// three-finger tap counts once: the first lift has three pointers, later lifts have fewer.
		// Four such taps with gaps under two seconds open the preferences.
		final int pointer_count = event.getPointerCount();
		final int action = event.getActionMasked();
		// multi-finger taps count towards opening the preferences
    	if (pointer_count >= 3) {
    		if (action == MotionEvent.ACTION_POINTER_UP) {
    			countPresses(4);
    		}
    		return true;
    	}
    	return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int keyCode = event.getKeyCode();
		
		// On key-up of a media play, pause or stop key, the press counts towards 13; only the
		// press that reaches 13 is consumed, earlier ones still reach the page.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if (countPresses(13)) {
					return true;
				}
				break;
			default:
				break;
			}
		}
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
			// Gamepad A becomes Enter for both down and up, but the new event carries only the
			// action and key code, not the original source or flags.
			event = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER);
			super.dispatchKeyEvent(event);
			return true;
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BACK:
			// Back events whose flags equal FLAG_FALLBACK exactly are returned unhandled so the
			// system can act on them.
			if (event.getFlags() == KeyEvent.FLAG_FALLBACK) {
				return false;
			}
			// B and Back become Escape for the page, so the page handles back navigation itself.
			event = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ESCAPE);
			super.dispatchKeyEvent(event);
			return true;
		default:
			break;
		}

		boolean ret = super.dispatchKeyEvent(event);

		// After a physical keyboard key the soft keyboard is hidden. The cast needs this view to
		// have been created with an Activity context.
		if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) != 0) {
			final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				final View root_view = ((Activity)context).getWindow().getDecorView().getRootView();
				imm.hideSoftInputFromWindow(root_view.getWindowToken(), 0);
			}
		}

		return ret;
	}
	
    /**
     * Counts a press towards requiredPresses and opens the preferences when the count is reached.
     * A gap of two seconds or more since the last counted press resets the count to zero, and the
     * press that caused the reset is not counted. For example, presses at 0, 500 and 3000 ms give
     * counts 1, 2 and then 0; a press at 3200 ms starts again at 1. Returns true only on the press
     * that reaches the threshold.
     */
    public final boolean countPresses(final int requiredPresses) {
    	if (keyPressCount == 0) {
    		// Starting a burst sets lastKeyTime to now, so the first press always lands in the
    		// counting branch.
    		lastKeyTime = System.currentTimeMillis(); 
    	}

    	// reset the counter if there is a two second gap between buttons
    	final long currentTime = System.currentTimeMillis();
		if (currentTime - lastKeyTime >= 2000) {
			keyPressCount = 0;
		} else {
			keyPressCount++;
			lastKeyTime = currentTime;
			if (keyPressCount >= requiredPresses) {
				if (app != null) {
					app.openPreferences();
				}
				keyPressCount = 0;
				return true;
			}
		}
		
		return false;
    }
    
    /**
     * Checks features in a fixed order and the first match wins, so a device that has telephony is
     * reported as a phone even if it is also a TV. The second check is a vendor-specific TV
     * feature string. Any exception leaves "Android.Generic".
     */
    public final String getPlatformName() {
		String platform = "Android.Generic";
		try {
			PackageManager pm = context.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				platform = "Android.Phone";
			} else if (pm.hasSystemFeature("amazon.hardware.fire_tv")) {
				platform = "Android.FireTV";
			} else if (pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
				platform = "Android.TV";
			} else if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
				platform = "Android.Tablet";
			}
		} catch (Exception e) {
		}
    	return platform;
    }
    
	public void setApp(App app) {
		this.app = app;
	}
	
	public void sendPosition(long position, long duration, long seekable) {
		bridge.sendPosition(position, duration, seekable);
	}
	
	public void sendPlayEnded(String message) {
		// An empty message becomes null; putting null into the event's JSON removes the detail
		// field, so the page gets no detail. The "PlayEnded" name is fixed and needs no
		// registration.
		if (message.isEmpty()) {
			message = null;
		}
		bridge.dispatchEvent("PlayEnded", message);
	}
	
	public void sendSubtitleEvent(String subtitle) {
		bridge.sendSubtitleEvent(subtitle);
	}
	
	public void sendSubtitleTrackEvent(String track) {
		bridge.sendSubtitleTrackEvent(track);
	}
	
	/**
	 * Copies each page console message, with its source and line, into the native debug log.
	 */
	private static class UiChromeClient extends WebChromeClient {
		@Override
		public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			SDAVSource.native_debug_msg("JSConsole", ". src_id: " + consoleMessage.sourceId() + ", line: " + consoleMessage.lineNumber() + ", msg: " + consoleMessage.message());
			return super.onConsoleMessage(consoleMessage);
		}
	}
	
	private class JsBridge {
		public final AudioManager audioManager;
		/**
		 * Last arguments from Play and last position from sendPosition, kept so loadUi can resume
		 * playback without reloading.
		 */
		public String[] playArgs;
		public long position;
		public String discoverEvent;
		public String volumeEvent;
		public String backlightEvent;
		public String appSettingsEvent;
		public String positionEvent;
		public String audioTrackEvent;
		public String subtitleEvent;
		public String subtitleTrackEvent;
		public String supportedEvent;
		
		JsBridge() {
			// May be null; the volume calls then return without doing anything.
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		}
		
		@JavascriptInterface
		public final String GetVersion() {
			return "20190801";
		}
		
		@JavascriptInterface
		public final void Play(String... args) {
			// The arguments are cached even when app is null, so a later loadUi can still replay
			// them.
			playArgs = args;
			if (app != null) {
				app.startPlayback(args);
			}
		}
		
		@JavascriptInterface
		public final void GetPositionAsync() {
			if (app != null) {
				app.requestPosition();
			}
		}
		
		@JavascriptInterface
		public final void SetPositionAsync(final int position) {
			if (app != null) {
				app.setPosition(position);
			}
		}
		@JavascriptInterface
		public final void SetVolumeAsync(final double volume) {
			if ((app == null) || (audioManager == null)) {
				return;
			}
			app.runOnUiThread(new Runnable() {
				public final void run() {
					final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					int setVolume = (int)Math.floor(maxVolume * volume);
					if (setVolume == currentVolume) {
						if (volume > (double)currentVolume / (double)maxVolume) {
							if (++setVolume > maxVolume) {
								setVolume = maxVolume;
							}
						} else if (volume < (double)currentVolume / (double)maxVolume) {
							if (--setVolume < 0) {
								setVolume = 0;
							}
						}
					}
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, AudioManager.FLAG_SHOW_UI);
					// Reports the level actually set, read back from the audio manager, rather
					// than the requested one.
					dispatchEvent(volumeEvent, (double)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (double)maxVolume);
				}
			});
		}
		
		@JavascriptInterface
		public final void AdjustVolumeAsync(final double change) {
			if ((app == null) || (audioManager == null)) {
				return;
			}
			app.runOnUiThread(new Runnable() {
				public final void run() {
					final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Adds the change to the current fraction, clamps to 0..1 and truncates to a
					// step. With max 15, current 7 and change 0.05: 0.4667 + 0.05 = 0.5167, and 15
					// * 0.5167 = 7.75 truncates to 7, so the level does not move.
					double setVolume = (double)currentVolume / (double)maxVolume + change;
					if (setVolume < 0) {
						setVolume = 0.0;
					} else if (setVolume > 1.0) {
						setVolume = 1.0;
					}
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)((double)maxVolume * setVolume), AudioManager.FLAG_SHOW_UI);
					dispatchEvent(volumeEvent, (double)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (double)maxVolume);
				}
			});
		}
		
		@JavascriptInterface
		public final void GetVolumeAsync() {
			if ((app == null) || (audioManager == null)) {
				return;
			}
			app.runOnUiThread(new Runnable() {
				public final void run() {
					final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					dispatchEvent(volumeEvent, (double)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (double)maxVolume);
				}
			});
		}
		
		@JavascriptInterface
		public final void DiscoverAsync() {
			// The discover event must be registered before this call, otherwise discovery never
			// starts.
			if ((app == null) || (discoverEvent == null)) {
				return;
			}
			new Thread(new Runnable() {
				public final void run() {
					// Discovery runs on its own thread; the result is posted back to the UI thread
					// because evaluateJavascript has to run there.
					final List<DeviceInfo> deviceList = SDAVSource.discoverDevices();
					// The detail is always a string: the text "null" when no device is found,
					// otherwise JSON text the page must parse itself. A non-empty list also sets
					// the native debug prefix to the device IDs.
					String jsonString = "null";
					if (!deviceList.isEmpty()) {
						jsonString = SDAVSource.toJson(deviceList);
						String deviceIdString = SDAVSource.formatDeviceIds(deviceList);
						SDAVSource.native_set_debug_prefix(deviceIdString);
					}
					final String result = jsonString;
					app.runOnUiThread(new Runnable() {
						public final void run() {
							dispatchEvent(discoverEvent, result);
						}
					});
				}
			}).start();
		}
		
		@JavascriptInterface
		public final void GetAppSettingsAsync() {
			app.runOnUiThread(new Runnable() {
				public final void run() {
					final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

					String send_diagnostic_info = "OFF";
					if (preferences.getBoolean(context.getString(R.string.preferences_send_diagnostic_info_key), false)) {
						send_diagnostic_info = "ON";
					}

					String ac3_passthrough = "OFF";
					if (preferences.getBoolean(context.getString(R.string.preferences_audio_use_ac3_key), true)) {
						ac3_passthrough = "ON";
					}

					String recordings = "OFF";
					if (preferences.getBoolean(context.getString(R.string.preferences_record_enable_key), false)) {
						recordings = "ON";
					}

					String early_access = "OFF";
					String ui_version = preferences.getString(context.getString(R.string.preferences_ui_url_key), "ui");
					boolean enable_early_access = preferences.getBoolean(context.getString(R.string.preferences_category_access_early_features_key), false);
					// With the early access flag set, an empty or default "ui" prefix is treated
					// as "uibeta". Any prefix other than "ui" then reports ON, so a stored
					// "uibeta" shows ON even with the flag cleared.
					if (enable_early_access && (ui_version == null || ui_version.compareTo("") == 0 || ui_version.compareToIgnoreCase("ui") == 0)) {
						ui_version = "uibeta";
					}
					if (ui_version.compareToIgnoreCase("ui") != 0) {
						early_access = "ON";
					}

			    	JSONArray settings = new JSONArray();
			    	JSONObject o;
			    	{
						String[] allowed = new String[]{ "ON", "OFF" };
				    	o = new JSONObject();
						try {
							o.put("Name", "Send diagnostic information");
							o.put("Value", send_diagnostic_info);
							o.put("AllowedValues", new JSONArray(allowed));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						settings.put(o);
			    	}

					// The AC3 entry is listed only when AppFlags reports support, and the
					// recording entry only when the record status is 0.
					if (AppFlags.isAc3PassthroughSupported(app)) {
						String[] allowed = new String[]{ "ON", "OFF" };
				    	o = new JSONObject();
						try {
							o.put("Name", "Use AC3 passthrough when possible");
							o.put("Value", ac3_passthrough);
							o.put("AllowedValues", new JSONArray(allowed));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						settings.put(o);
					}

					if (AppFlags.getRecordSupportStatus(app) == 0) {
						String[] allowed = new String[]{ "ON", "OFF" };
				    	o = new JSONObject();
						try {
							o.put("Name", "Use this device for making recordings");
							o.put("Value", recordings);
							o.put("AllowedValues", new JSONArray(allowed));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						settings.put(o);
					}

					{
						String[] allowed = new String[]{ "ON", "OFF" };
				    	o = new JSONObject();
						try {
							o.put("Name", "Early access to new features");
							o.put("Value", early_access);
							o.put("AllowedValues", new JSONArray(allowed));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						settings.put(o);
					}
					
					// The array is sent as its string form, so detail reaches the page as JSON
					// text.
					dispatchEvent(appSettingsEvent, settings.toString());
				}
			});
		}
		
		@JavascriptInterface
		public final void SetAppSetting(final String setting, final String value) {
			app.runOnUiThread(new Runnable() {
				public final void run() {
			    	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			    	if (setting.compareTo("Send diagnostic information") == 0) {
			    		final String key = context.getString(R.string.preferences_send_diagnostic_info_key);
			    		final SharedPreferences.Editor editor = preferences.edit();
			    		editor.putBoolean(key, value.compareTo("ON") == 0);
			    		editor.apply();
			    		app.updateDiagnostics(false);
			    	}
			    	
			    	if (setting.compareTo("Use AC3 passthrough when possible") == 0) {
			    		final String key = context.getString(R.string.preferences_audio_use_ac3_key);
			    		final SharedPreferences.Editor editor = preferences.edit();
			    		editor.putBoolean(key, value.compareTo("ON") == 0);
			    		editor.apply();
			    	}

			    	if (setting.compareTo("Use this device for making recordings") == 0) {
			    		final String key = context.getString(R.string.preferences_record_enable_key); 
			    		final SharedPreferences.Editor editor = preferences.edit();
			    		editor.putBoolean(key, value.compareTo("ON") == 0);
			    		editor.apply();
			    		// The flags returned by updateDiagnostics are passed straight to
			    		// startRecordService.
			    		long flags = app.updateDiagnostics(false);
			    		app.startRecordService(flags);
			    	}

			    	// Writes both the flag and the host prefix ("uibeta" or "ui") and then calls
			    	// loadUi. If the prefix was already the chosen one, the address is unchanged
			    	// and loadUi resumes playback instead of reloading.
			    	if (setting.compareTo("Early access to new features") == 0) {
			    		String ui_version = "ui";
			    		final SharedPreferences.Editor editor = preferences.edit();
			    		if (value.compareTo("ON") == 0) {
							ui_version = "uibeta";
			    		}
			    		editor.putBoolean(context.getString(R.string.preferences_category_access_early_features_key), (value.compareTo("ON") == 0));
			    		editor.putString(context.getString(R.string.preferences_ui_url_key), ui_version);
			    		editor.apply();
						loadUi();
			    	}
				}
			});
		}
		
		@JavascriptInterface
		public final void RegisterDiscoverAsync(String eventName) {
			// The Register* methods only store an event name; each later result for that feature
			// is dispatched under the latest name.
			discoverEvent = eventName;
		}
		
		@JavascriptInterface
		public final void RegisterVolumeAsync(String eventName) {
			volumeEvent = eventName;
		}
		
		@JavascriptInterface
		public final void RegisterAppSettingsAsync(String eventName) {
			appSettingsEvent = eventName;
		}
		
		@JavascriptInterface
		public final void RegisterPositionAsync(String eventName) {
			positionEvent = eventName;
		}
		
		@JavascriptInterface
		public final void RegisterSubtitleEvent(String eventName) {
			subtitleEvent = eventName;
		}
		
		@JavascriptInterface
		public final void RegisterSubtitleTrackNotify(String eventName) {
			subtitleTrackEvent = eventName;
		}
		
		@JavascriptInterface
		public final void RegisterSupportedAsync(String eventName) {
			supportedEvent = eventName;
		}
		
		@JavascriptInterface
		public final void RegisterAudioTrackNotify(String eventName) {
			audioTrackEvent = eventName;
		}
		
		@JavascriptInterface
		public final void RegisterBacklightAsync(String eventName) {
			backlightEvent = eventName;
		}
		
		@JavascriptInterface
		public final void GetBacklightAsync() {
			if (app == null) {
				return;
			}
			app.runOnUiThread(new Runnable() {
				public final void run() {
					double brightness = getScreenBrightness();
					dispatchEvent(backlightEvent, Double.valueOf(brightness));
				}
			});
		}
		
		@JavascriptInterface
		public final void SetBacklightAsync(final double brightness) {
			if (app == null) {
				return;
			}
			app.runOnUiThread(new Runnable() {
				public final void run() {
					Window window = ((Activity)context).getWindow();
					WindowManager.LayoutParams layoutParams = window.getAttributes();
					// A negative value such as -1 clears the window override; the read-back below
					// then falls back to the system setting.
					layoutParams.screenBrightness = (float)brightness;
					window.setAttributes(layoutParams);
					double newBrightness = getScreenBrightness();
					dispatchEvent(backlightEvent, Double.valueOf(newBrightness));
				}
			});
		}
		
		@JavascriptInterface
		public final void AdjustBacklightAsync(final double change) {
			if (app == null) {
				return;
			}
			app.runOnUiThread(new Runnable() {
				public final void run() {
					// When the window has no override, the base comes from the system setting.
					// Example: 0.5 plus 0.6 is 1.1, clamped to 1.0.
					double brightness = getScreenBrightness();
					brightness += change;
					if (brightness < 0.0) {
						brightness = 0.0;
					} else if (brightness > 1.0) {
						brightness = 1.0;
					}
					Window window = ((Activity)context).getWindow();
					WindowManager.LayoutParams layoutParams = window.getAttributes();
					layoutParams.screenBrightness = (float)brightness;
					window.setAttributes(layoutParams);
					brightness = getScreenBrightness();
					dispatchEvent(backlightEvent, Double.valueOf(brightness));
				}
			});
		}
		
		@JavascriptInterface
		public final void AdjustPositionAsync(final int offset) {
			if (app != null) {
				app.adjustPosition(offset);
			}
		}
		
		@JavascriptInterface
		public final void ToggleZoom() {
			if (app != null) {
				app.toggleZoom();
			}
		}
		
		@JavascriptInterface
		public final void TogglePause() {
			if (app != null) {
				app.pausePlayback();
			}
		}
		
		@JavascriptInterface
		public final void ToggleAudioTrack() {
			if (app == null) {
				return;
			}
			app.runOnUiThread(new Runnable() {
				public final void run() {
					String output = app.nextAudioTrack();
					dispatchEvent(audioTrackEvent, output);
				}
			});
		}
		
		@JavascriptInterface
		public final void ToggleSubtitleTrack() {
			if (app != null) {
				app.toggleSubtitleTrack();
			}
		}
		
		@JavascriptInterface
		public final void HideSystemUI() {
			if (app == null) {
				return;
			}

			app.runOnUiThread(new Runnable() {
				public final void run() {
					Window window = ((Activity)context).getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					// Hides the navigation and status bars in sticky immersive mode, so they
					// reappear only briefly after a swipe.
					window.getDecorView().setSystemUiVisibility(0
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					);
				}
			});
		}
		
		@JavascriptInterface
		public final void ShowApplicationMenu() {
			if (app != null) {
				app.openPreferences();
			}
		}
		
		@JavascriptInterface
		public final void ToggleFullscreen() {
			// Enters picture-in-picture on API 26 and later; on earlier versions the call does
			// nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				((Activity)context).enterPictureInPictureMode();
			}
		}
		
		@JavascriptInterface
		public final void GetSupportedAsync() {
			JSONArray supported = new JSONArray();
			supported.put("GetVersion");
			supported.put("RegisterDiscoverAsync");
			supported.put("DiscoverAsync");
			supported.put("Play");
			supported.put("ToggleZoom");
			supported.put("TogglePause");
			supported.put("RegisterAppSettingsAsync");
			supported.put("GetAppSettingsAsync");
			supported.put("SetAppSetting");
			supported.put("RegisterPositionAsync");
			supported.put("GetPositionAsync");
			supported.put("SetPositionAsync");
			supported.put("AdjustPositionAsync");
			supported.put("RegisterAudioTrackNotify");
			supported.put("ToggleAudioTrack");
			supported.put("HideSystemUI");
			supported.put("ShowApplicationMenu");
			supported.put("RegisterSubtitleEvent");
			supported.put("RegisterSubtitleTrackNotify");
			supported.put("ToggleSubtitleTrack");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				supported.put("ToggleFullscreen");
			}
			dispatchEvent(supportedEvent, supported);
		}
		
		@JavascriptInterface
		public final String GetSupported() {
			JSONArray supported = new JSONArray();
			supported.put("GetVersion");
			supported.put("RegisterDiscoverAsync");
			supported.put("DiscoverAsync");
			supported.put("Play");
			supported.put("ToggleZoom");
			supported.put("TogglePause");
			supported.put("RegisterAppSettingsAsync");
			supported.put("GetAppSettingsAsync");
			supported.put("SetAppSetting");
			supported.put("RegisterPositionAsync");
			supported.put("GetPositionAsync");
			supported.put("SetPositionAsync");
			supported.put("AdjustPositionAsync");
			supported.put("RegisterAudioTrackNotify");
			supported.put("ToggleAudioTrack");
			supported.put("HideSystemUI");
			supported.put("ShowApplicationMenu");
			supported.put("RegisterSubtitleEvent");
			supported.put("RegisterSubtitleTrackNotify");
			supported.put("ToggleSubtitleTrack");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				supported.put("ToggleFullscreen");
			}
			return supported.toString();
		}
		
		public void sendPosition(final long position, final long duration, final long seekable) {
			// The position is stored even with no listener or no app, so loadUi can resume from
			// it.
			this.position = position;
			if ((positionEvent == null) || positionEvent.isEmpty() || (app == null)) {
				return;
			}
			JSONObject json = new JSONObject();
			try {
				json.put("position", position);
				json.put("duration", duration);
				json.put("seekable", seekable);
				dispatchEvent(positionEvent, json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void sendSubtitleEvent(final String subtitleText) {
			dispatchEvent(subtitleEvent, subtitleText);
		}
		
		public void sendSubtitleTrackEvent(final String trackName) {
			dispatchEvent(subtitleTrackEvent, trackName);
		}
		
		public final double getScreenBrightness() {
			// A negative window value means no override, so the system setting (0 to 255) is read
			// and scaled: 128 gives about 0.502. If the setting is missing, 0.5 is returned.
			double brightness = ((Activity)context).getWindow().getAttributes().screenBrightness;
			if (brightness < 0) {
				try {
					brightness = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
					return 0.5;
				}
				brightness = brightness / 255.0f;
			}
			return brightness;
		}
		
		/**
		 * Fires a DOM CustomEvent on the page with detail set to the given value. The event name
		 * is placed inside single quotes as-is, so it must not contain a quote. evaluateJavascript
		 * must be called on the UI thread, which is why most callers post through runOnUiThread.
		 */
		public final void dispatchEvent(final String event, final Object detail) {
			if ((event == null) || event.isEmpty()) {
				return;
			}
			try {
				JSONObject json = new JSONObject();
				json.put("detail", detail);
				ViewUI.this.evaluateJavascript("document.dispatchEvent(new CustomEvent('" + event + "', " + json.toString() + "));", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    private class UiWebViewClient extends WebViewClient {
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        	// Only lookup, connect, timeout, bad URL and file errors clear the stored UI address
        	// enable flag; all other errors leave it as it is.
        	switch (errorCode) {
        	case ERROR_HOST_LOOKUP:
        	case ERROR_CONNECT:
        	case ERROR_TIMEOUT:
			case ERROR_BAD_URL:
			case ERROR_FILE:
			case ERROR_FILE_NOT_FOUND:
        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        		String key = context.getString(R.string.preferences_ui_url_enable_key);
        		SharedPreferences.Editor editor = preferences.edit();
        		editor.putBoolean(key, false);
        		editor.apply();
        		break;
        	default:
        		break;
        	}
        }
    }
}
