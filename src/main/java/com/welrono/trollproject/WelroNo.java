/*
 * Runs a spoken question-and-answer loop. After each resume a new text-to-speech engine greets the
 * user once, then each finished, failed or stopped utterance restarts speech recognition. The top
 * recognition result goes into a YQL query that DownloadTask fetches off the UI thread, and the
 * ChosenAnswer text it extracts is spoken, which leads back to listening. The ascolta flag gates
 * every automatic restart: onResume sets it, and onPause, onDestroy and the settings and share
 * buttons clear it. The country field picks the recognizer language, TTS locale, query region and
 * greeting, and a preference listener keeps it current.
 */
package com.welrono.trollproject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * The activity is its own listener for recognizer events, TTS initialisation and preference
 * changes, so all of them arrive as methods of this class.
 */
public class WelroNo extends Activity implements RecognitionListener, TextToSpeech.OnInitListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private TextToSpeech tts;
	/**
	 * Whether the greeting is still owed. onResume sets it and onInit clears it once the greeting
	 * is queued, so each new engine greets exactly once.
	 */
	private boolean first = true;
	private SpeechRecognizer speech;
	private ImageView StatusAscolto;
	private ImageView NonParlare;
	private AnimationDrawable animazione_bocca;
	/**
	 * App-specific country code such as UK, ME or SI, the keys the mapping methods below test;
	 * unknown values fall through to their US branch.
	 */
	private String country;
	private SharedPreferences myPref;
	/**
	 * Key into soundsMap, not a SoundPool sound id; onResume stores the loaded click sound under
	 * it.
	 */
	private int SOUND = 1;
	private SoundPool soundpool;
	private HashMap<Integer, Integer> soundsMap;
	/**
	 * When false, no automatic restart of listening happens and downloaded answers are not spoken.
	 */
	private boolean ascolta = true;

	/**
	 * Volume is the music stream's current level over its maximum, applied to both channels; for
	 * example level 7 of 15 gives about 0.47. The sound plays once (loop 0) at the given rate.
	 */
	public void playSound(int sound, float speed) {
		float volume;
		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = streamVolumeCurrent / streamVolumeMax;
		soundpool.play(soundsMap.get(sound), volume, volume, 1, 0, speed);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get country

		myPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Without a saved choice, the country is derived from the device locale.
		country = myPref.getString("selected_country", getISO3_to_2());

		// Later edits to any preference reach onSharedPreferenceChanged, which reloads country.
		myPref.registerOnSharedPreferenceChangeListener(this);
		// make screen not turn off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_the_troll_project);

		// set icon ascolto
		StatusAscolto = findViewById(R.id.imageViewAscolto);

		// setup preferences button
		ImageView pref = findViewById(R.id.imageViewPreferences);
		// ascolta is cleared before speech is stopped so that the TTS stop callback and recognizer
		// errors do not restart listening while settings are open; onResume sets it back.
		pref.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (myPref.getBoolean("sound_enabled", true)) {
					playSound(SOUND, 1);
				}

				if (tts != null) {
					tts.stop();
				}
				ascolta = false;
				nonAscoltare();
				Intent i = new Intent(WelroNo.this, ShowSettingsActivity.class);
				startActivity(i);
			}
		});

		// setup share button
		ImageView share = findViewById(R.id.imageViewShare);
		// Sharing clears ascolta for the same reason as the settings button, since the chooser
		// covers this screen.
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (myPref.getBoolean("sound_enabled", true)) {
					playSound(SOUND, 1);
				}
				if (tts != null) {
					tts.stop();
				}
				ascolta = false;
				nonAscoltare();
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.vuoi_parlare));
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						"https://play.google.com/store/apps/details?id=com.welrono.trollproject");
				startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with_friends)));
			}
		});

		// setup stop button
		NonParlare = findViewById(R.id.imageViewStop);
		// Only speech is stopped here and ascolta is left unchanged, so the resulting onStop runs
		// onDone and listening resumes.
		NonParlare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (myPref.getBoolean("sound_enabled", true)) {
					playSound(SOUND, 1);
				}
				if (tts != null) {
					tts.stop();
				}
			}
		});
		// Stop is only clickable while an utterance is queued. onInit and onPostExecute enable it,
		// and onDone, onError and onStop disable it.
		NonParlare.setClickable(false);
	}

	/**
	 * Reloads the frame animation into the mouth view so it starts from its first frame, and keeps
	 * the drawable so it can be stopped later.
	 */
	private void startAnimaBocca() {
		if (animazione_bocca != null) {
			animazione_bocca.stop();
		}
		ImageView img = findViewById(R.id.imageViewMouth);
		img.setImageBitmap(null);
		img.setImageResource(R.anim.anim_mouth);
		animazione_bocca = (AnimationDrawable) img.getDrawable();
		animazione_bocca.start();

	}

	/**
	 * Leaves the mouth on its still frame.
	 */
	private void stopAnimaBocca() {
		if (animazione_bocca != null) {
			animazione_bocca.stop();
		}
		ImageView img = findViewById(R.id.imageViewMouth);
		img.setImageResource(R.drawable.frame_01);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ascolta = true;
		// SoundPool and the click sound are rebuilt on every resume, after the previous pool is
		// released. The sound id is stored under the SOUND key for playSound.
		if (soundpool != null) {
			soundpool.release();
		}
		// Up to four click sounds can overlap on the music stream.
		soundpool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundsMap = new HashMap<Integer, Integer>();
		soundsMap.put(SOUND, soundpool.load(WelroNo.this, R.raw.click, 1));

		// hello
		first = true;

		// advertising
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// The previous engine is freed before a new one is created; its onInit then greets because
		// first was just set.
		if (tts != null) {
			tts.shutdown();
		}
		tts = new TextToSpeech(this, this);
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onDone(final String utteranceId) {
				// Progress callbacks arrive off the UI thread, so view and recognizer work is
				// posted back to it.
				runOnUiThread(new Runnable() {
					public void run() {
						NonParlare.setClickable(false);
						stopAnimaBocca();
						if (ascolta) {
							ascolta();
						}
					}
				});
			}

			@Override
			public void onError(String utteranceId) {
				runOnUiThread(new Runnable() {
					public void run() {
						NonParlare.setClickable(false);
						stopAnimaBocca();
						if (ascolta) {
							ascolta();
						}
					}
				});
			}

			// An utterance cut off by stop() reports onStop instead of onDone.
			@Override
			public void onStop(String utteranceId, boolean interrupted) {
				// A stopped utterance is handled as a finished one, which re-arms listening after
				// the stop button.
				onDone(utteranceId);
			}

			@Override
			public void onStart(String utteranceId) {
				runOnUiThread(new Runnable() {
					public void run() {
						startAnimaBocca();

					}
				});
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_impostazioni:
			nonAscoltare();
			Intent i = new Intent(this, ShowSettingsActivity.class);
			startActivity(i);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Creates a new recognizer for every session, after destroying the previous one. The language
	 * hint comes from the currently selected country.
	 */
	public void ascolta() {
		// Callers from error paths rely on this check, so a cleared flag ends the listen loop.
		if (ascolta == true) {
			stopAnimaBocca();
			if (speech != null) {
				speech.destroy();
			}
			// Results, errors and readiness reach this activity's RecognitionListener methods.
			speech = SpeechRecognizer.createSpeechRecognizer(this);
			speech.setRecognitionListener(this);
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, getStringForReco());
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
			speech.startListening(intent);
		}
	}

	public void nonAscoltare() {
		// If no session has been started, speech is null; the exception is swallowed, and the
		// status icon is left as is.
		try {
			speech.stopListening();
			StatusAscolto.setImageResource(android.R.drawable.presence_audio_busy);
		} catch (Exception e) {

		}

	}

	@Override
	public void onDestroy() {
		stopAnimaBocca();
		ascolta = false;
		nonAscoltare();
		if (speech != null) {
			speech.destroy();
		}
		// shutdown frees the last engine here (onResume frees each earlier one), while onPause only
		// stops speech.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();
	}

	// app to background
	@Override
	protected void onPause() {
		stopAnimaBocca();
		ascolta = false;
		nonAscoltare();
		if (tts != null) {
			tts.stop();
		}
		super.onPause();
	}

	// Google voice recognition
	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBufferReceived(byte[] arg0) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onError(int error) {
		// Any recognition error, such as no match or a timeout, starts a fresh session, so
		// listening continues until ascolta is cleared.
		if (ascolta == true) {
			ascolta();
		}
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		// Status icon switches to online only once the recognizer is ready for input.
		StatusAscolto.setImageResource(android.R.drawable.presence_audio_online);

	}

	@Override
	public void onResults(Bundle results) {
		// Only the first, most likely match is used.
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		String question = matches.get(0);
		String query = "";

		try {
			// Asks for the chosen answer of the first resolved question matching the spoken text,
			// restricted to the region from getStringForYahoo.
			String unencoded = "select ChosenAnswer from answers.search(1) where query=\"" + question + "\" and type=\"resolved\" and region=\""
					+ getStringForYahoo() + "\"";
			// URLEncoder turns spaces into plus signs; they are rewritten as %20, so "how are you"
			// becomes "how%20are%20you".
			query = "http://query.yahooapis.com/v1/public/yql?q=" + URLEncoder.encode(unencoded, "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure nothing is downloaded and the listen loop continues.
			if (ascolta == true) {
				ascolta();
			}
			return;
		}

		// Busy icon shows while the answer is fetched.
		StatusAscolto.setImageResource(android.R.drawable.presence_audio_busy);

		DownloadTask downloadTask = new DownloadTask();
		downloadTask.execute(query);

	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	// Google TTS
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// If the language is missing or unsupported only a toast is shown; nothing is spoken,
			// so no utterance callback restarts listening from here.
			int result = tts.setLanguage(getLocaleForTTS());
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Toast.makeText(getApplicationContext(), "Language not supported :-(", Toast.LENGTH_LONG).show();
			} else {

				if (first == true) {
					HashMap<String, String> params = new HashMap<String, String>();
					// With this speak overload, progress callbacks need an utterance id, so the
					// current time is used as a unique one.
					params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(System.currentTimeMillis()));
					NonParlare.setClickable(true);

					// Speak welcome sentence
					tts.speak(saluto(), TextToSpeech.QUEUE_FLUSH, params);
					// Cleared after the greeting is queued so that a later onInit on the same
					// engine does not repeat it.
					first = false;
				}
			}

		} else {
			Toast.makeText(getApplicationContext(), "Language not supported :-(", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * doInBackground runs the blocking GET on a worker thread and onPostExecute handles the result
	 * on the UI thread; null means the request failed.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			String result = null;
			HttpClient mHttpClient = null;
			HttpGet httpGet = null;
			HttpResponse response = null;
			try {
				mHttpClient = new DefaultHttpClient();
				httpGet = new HttpGet(urls[0]);
				response = mHttpClient.execute(httpGet);
				// The whole response body is decoded as UTF-8.
				result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			} catch (IOException e) {
				return null;
			}
			return result;

		}

		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(getApplicationContext(), "Internet connection not working :-(", Toast.LENGTH_LONG).show();
				if (ascolta == true) {
					ascolta();
				}
			} else {
				try {
					// Tags are found case-insensitively. If they are absent both indexes are -1,
					// so substring(13, -1) throws and the catch below restarts listening.
					int pos1 = result.toLowerCase().indexOf("<chosenanswer>");
					int pos2 = result.toLowerCase().indexOf("</chosenanswer>");
					result = result.substring(pos1 + "<chosenanswer>".length(), pos2);
					// Line breaks become sentence breaks; "Yes\r\nSure" becomes "Yes\r. Sure",
					// then "Yes.. Sure", then "Yes. Sure".
					result = result.replace("\n", ". ");
					result = result.replace("\r", ".");
					result = result.replace("..", ".");
					result = result.replace(". .", ".");
					result = result.replace("..", ".");
					HashMap<String, String> params = new HashMap<String, String>();
					params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(System.currentTimeMillis()));
					// Stop is enabled before speaking so the user can cut a long answer short.
					NonParlare.setClickable(true);
					// Answers are cut to their first 3900 characters.
					if (result.length() > 3900) {
						result = result.substring(0, 3900);
					}
					// Nothing is spoken once the screen has been left.
					if (ascolta == true) {
						tts.speak(result, TextToSpeech.QUEUE_FLUSH, params);
					}
				} catch (Exception e) {
					// A malformed reply is dropped and a new listening session starts.
					if (ascolta == true) {
						ascolta();
					}
					return;
				}
			}
		}
	}

	/**
	 * Maps the device locale's three-letter country to the app's codes, which are not all ISO
	 * codes: GBR gives UK, MEX gives ME and SGP gives SI; any other country gives US.
	 */
	private String getISO3_to_2() {
		Locale current = getResources().getConfiguration().locale;
		String loc3 = current.getISO3Country();
		if (loc3.equals("GBR")) {
			return "UK";
		} else if (loc3.equals("CAN")) {
			return "CA";
		} else if (loc3.equals("AUS")) {
			return "AU";
		} else if (loc3.equals("IND")) {
			return "IN";
		} else if (loc3.equals("ESP")) {
			return "ES";
		} else if (loc3.equals("BRA")) {
			return "BR";
		} else if (loc3.equals("ARG")) {
			return "AR";
		} else if (loc3.equals("MEX")) {
			return "ME";
		} else if (loc3.equals("ITA")) {
			return "IT";
		} else if (loc3.equals("DEU")) {
			return "DE";
		} else if (loc3.equals("FRA")) {
			return "FR";
		} else if (loc3.equals("SGP")) {
			return "SI";
		} else {

			return "US";
		}
	}

	/**
	 * Converts app codes to the query's region values; ME maps to mx and SI to sg.
	 */
	private String getStringForYahoo() {
		if (country.equals("UK")) {
			return "uk";
		} else if (country.equals("CA")) {
			return "ca";
		} else if (country.equals("AU")) {
			return "au";
		} else if (country.equals("IN")) {
			return "in";
		} else if (country.equals("ES")) {
			return "es";
		} else if (country.equals("BR")) {
			return "br";
		} else if (country.equals("AR")) {
			return "ar";
		} else if (country.equals("ME")) {
			return "mx";
		} else if (country.equals("IT")) {
			return "it";
		} else if (country.equals("DE")) {
			return "de";
		} else if (country.equals("FR")) {
			return "fr";
		} else if (country.equals("SI")) {
			return "sg";
		} else {
			return "us";
		}
	}

	/**
	 * Same country choice as getLocaleForTTS, as a locale string such as es_ES. AU, IN, SI and
	 * unknown codes fall back to US English, and AR and ME use Spain's Spanish.
	 */
	private String getStringForReco() {
		if (country.equals("UK")) {
			return Locale.UK.toString();
		} else if (country.equals("CA")) {
			return Locale.CANADA.toString();
		} else if (country.equals("AU")) {
			return Locale.US.toString();
		} else if (country.equals("IN")) {
			return Locale.US.toString();
		} else if (country.equals("ES")) {
			return (new Locale("es", "ES")).toString();
		} else if (country.equals("BR")) {
			return (new Locale("pt", "BR")).toString();
		} else if (country.equals("AR")) {
			return (new Locale("es", "ES")).toString();
		} else if (country.equals("ME")) {
			return (new Locale("es", "ES")).toString();
		} else if (country.equals("IT")) {
			return Locale.ITALY.toString();
		} else if (country.equals("DE")) {
			return Locale.GERMANY.toString();
		} else if (country.equals("FR")) {
			return Locale.FRANCE.toString();
		} else if (country.equals("SI")) {
			return Locale.US.toString();
		} else {
			return Locale.US.toString();
		}
	}

	/**
	 * Keep in step with getStringForReco so speech output and recognition use the same language.
	 */
	private Locale getLocaleForTTS() {
		if (country.equals("UK")) {
			return Locale.UK;
		} else if (country.equals("CA")) {
			return Locale.CANADA;
		} else if (country.equals("AU")) {
			return Locale.US;
		} else if (country.equals("IN")) {
			return Locale.US;
		} else if (country.equals("ES")) {
			return new Locale("es", "ES");
		} else if (country.equals("BR")) {
			return new Locale("pt", "BR");
		} else if (country.equals("AR")) {
			return new Locale("es", "ES");
		} else if (country.equals("ME")) {
			return new Locale("es", "ES");
		} else if (country.equals("IT")) {
			return Locale.ITALY;
		} else if (country.equals("DE")) {
			return Locale.GERMANY;
		} else if (country.equals("FR")) {
			return Locale.FRANCE;
		} else if (country.equals("SI")) {
			return Locale.US;
		} else {
			return Locale.US;
		}
	}

	@SuppressWarnings("unused")
	private String getCountry() {
		String ctry = getISO3_to_2();
		if (ctry.equals("UK")) {
			return "United Kingdome";
		} else if (ctry.equals("CA")) {
			return "Canada";
		} else if (ctry.equals("AU")) {
			return "Australia";
		} else if (ctry.equals("IN")) {
			return "India";
		} else if (ctry.equals("ES")) {
			return "España";
		} else if (ctry.equals("BR")) {
			return "Brasil";
		} else if (ctry.equals("AR")) {
			return "Argentina";
		} else if (ctry.equals("ME")) {
			return "México";
		} else if (ctry.equals("IT")) {
			return "Ialia";
		} else if (ctry.equals("DE")) {
			return "Deutschland";
		} else if (ctry.equals("FR")) {
			return "France";
		} else if (ctry.equals("SI")) {
			return "Singapore";
		} else {
			return "United States";
		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any preference key reloads country. The recognizer picks it up on its next session, but
		// TTS language and greeting change only when onResume builds a new engine.
		myPref = PreferenceManager.getDefaultSharedPreferences(this);
		country = myPref.getString("selected_country", getISO3_to_2());
	}

	/**
	 * Greeting for the current country; codes without a branch, such as UK, CA, AU, IN, SI and US,
	 * get the English line.
	 */
	private String saluto() {
		if (country.equals("ES")) {
			return "Hola! ¿Que quiero preguntar?";
		} else if (country.equals("BR")) {
			return "Olá! você quer me perguntar?";
		} else if (country.equals("AR")) {
			return "Hola! ¿Que quiero preguntar?";
		} else if (country.equals("ME")) {
			return "Hola! ¿Que quiero preguntar?";
		} else if (country.equals("IT")) {
			return "Ciao! Fammi una domanda.";
		} else if (country.equals("DE")) {
			return "Hallo! fragen Sie mich nichts.";
		} else if (country.equals("FR")) {
			return "Bonjour! Faites-moi une question.";
		} else {
			return "Hello! Ask me something.";
		}
	}
}
