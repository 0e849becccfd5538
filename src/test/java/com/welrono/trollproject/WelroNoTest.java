package com.welrono.trollproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WelroNoTest {
	private ActivityController<WelroNo> controller;
	private WelroNo app;

	/** Launches the app as its host does, with the given TTS voices installed. */
	private WelroNo launch(Locale... voices) {
		for (Locale voice : voices) {
			ShadowTextToSpeech.addLanguageAvailability(voice);
		}
		controller = Robolectric.buildActivity(WelroNo.class).setup();
		return app = controller.get();
	}

	/** Reports the TTS engine of the latest resume ready, as the phone does. */
	private TextToSpeech ready(int status) {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(status);
		return tts;
	}

	private static void saveCountry(String country) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("selected_country", country).commit();
	}

	/** Lets the queued speech end, then reports the recogniser that the app started ready. */
	private SpeechRecognizer listening() {
		ShadowLooper.idleMainLooper();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		assertEquals(android.R.drawable.presence_audio_online, statusIcon());
		return recognizer;
	}

	private int statusIcon() {
		ImageView status = app.findViewById(R.id.imageViewAscolto);
		return shadowOf(status.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensTheScreenAndGreetsInTheSelectedCountrysLanguage() {
		saveCountry("IT");
		launch(Locale.ITALY);
		for (int id : new int[] { R.id.imageViewMouth, R.id.imageViewAscolto, R.id.imageViewPreferences,
				R.id.imageViewShare, R.id.imageViewStop, R.id.adView }) {
			assertNotNull(app.findViewById(id));
		}
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		TextToSpeech tts = ready(TextToSpeech.SUCCESS);
		assertEquals(Locale.ITALY, shadowOf(tts).getCurrentLanguage());
		assertEquals("Ciao! Fammi una domanda.", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void anUnavailableLanguageOrAFailedEngineSpeaksNothing() {
		saveCountry("DE");
		launch(Locale.US);
		TextToSpeech tts = ready(TextToSpeech.SUCCESS);
		assertEquals("Language not supported :-(", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tts).getLastSpokenText());

		ShadowToast.reset();
		controller.pause().resume();
		tts = ready(TextToSpeech.ERROR);
		assertEquals("Language not supported :-(", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void theStopButtonStopsTheSpeechWithAClick() {
		launch(Locale.US);
		View stop = app.findViewById(R.id.imageViewStop);
		assertFalse(stop.isClickable());
		TextToSpeech tts = ready(TextToSpeech.SUCCESS);
		assertTrue(stop.performClick());
		assertTrue(shadowOf(tts).isStopped());
		SoundPool sounds = ReflectionHelpers.getField(app, "soundpool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.click));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sound_enabled", false).commit();
		shadowOf(sounds).clearPlayed();
		stop.performClick();
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.click));
	}

	@Test
	public void shareOpensAChooserForTheStoreLink() {
		launch(Locale.US);
		app.findViewById(R.id.imageViewShare).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with friends", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Do you want to talk?", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.welrono.trollproject"));
	}

	@Test
	public void settingsOpenFromTheButtonAndTheMenuAndChangeTheCountry() {
		launch(Locale.US, Locale.GERMANY);
		ready(TextToSpeech.SUCCESS);
		listening();
		app.findViewById(R.id.imageViewPreferences).performClick();
		assertEquals(android.R.drawable.presence_audio_busy, statusIcon());
		assertEquals(ShowSettingsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(app).clickMenuItem(R.id.menu_impostazioni));
		assertEquals(ShowSettingsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		controller.pause();
		@SuppressWarnings("deprecation")
		ShowSettingsActivity settings = Robolectric.setupActivity(ShowSettingsActivity.class);
		@SuppressWarnings("deprecation")
		ListPreference country = (ListPreference) settings.findPreference("selected_country");
		assertEquals(13, country.getEntryValues().length);
		assertNotNull(settings.findPreference("sound_enabled"));
		country.setValue("DE");

		controller.resume();
		assertEquals("Hallo! fragen Sie mich nichts.", shadowOf(ready(TextToSpeech.SUCCESS)).getLastSpokenText());
	}

	@Test
	@Config(qualifiers = "it-rIT")
	public void withNoSavedChoiceTheDeviceLocaleGivesTheCountry() {
		launch(Locale.ITALY);
		assertEquals("Ciao! Fammi una domanda.", shadowOf(ready(TextToSpeech.SUCCESS)).getLastSpokenText());
	}

	@Test
	public void leavingStopsSpeechAndListeningAndReturningGreetsAgain() {
		launch(Locale.US);
		TextToSpeech tts = ready(TextToSpeech.SUCCESS);
		SpeechRecognizer recognizer = listening();
		controller.pause();
		assertTrue(shadowOf(tts).isStopped());
		assertEquals(android.R.drawable.presence_audio_busy, statusIcon());
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

		controller.resume();
		tts = ready(TextToSpeech.SUCCESS);
		assertEquals("Hello! Ask me something.", shadowOf(tts).getLastSpokenText());
	}
}
