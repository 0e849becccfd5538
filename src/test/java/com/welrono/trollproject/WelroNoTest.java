/*
 * Robolectric tests that drive the WelroNo activity through its lifecycle and check what it says,
 * shows, plays and starts. The tests fire the callbacks of the shadow speech engine and recogniser
 * by hand. The helpers build on each other: launch builds the activity, ready completes the engine
 * that launch or a resume created, listening runs the main looper until the app listens, and hear
 * adds a heard question and runs the paused background executor. Tests that fetch answers start an
 * AnswersServer on loopback port 80, and the After method stops it.
 */
package com.welrono.trollproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import yql.AnswersServer;

@RunWith(RobolectricTestRunner.class)
public class WelroNoTest {
	/**
	 * Kept so a test can pause, resume or destroy the same activity it launched.
	 */
	private ActivityController<WelroNo> controller;
	private WelroNo app;
	private AnswersServer service;
	/**
	 * Holds AsyncTask work until runAll, so a test can check the busy icon between hearing a
	 * question and getting the reply.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	/**
	 * Frees port 80 for the next test's server; tests that stop the server themselves set the
	 * field to null so it is not stopped twice.
	 */
	@After
	public void stopService() {
		if (service != null) {
			service.stop();
		}
	}

	/** Launches the app as its host does, with the given TTS voices installed. */
	private void launch(Locale... voices) {
		// Only these locales count as installed voices, which decides whether the greeting is
		// spoken or the unsupported-language toast shows.
		for (Locale voice : voices) {
			ShadowTextToSpeech.addLanguageAvailability(voice);
		}
		// setup runs create, start, resume and visible in turn, as the phone does when it opens
		// the app.
		controller = Robolectric.buildActivity(WelroNo.class).setup();
		app = controller.get();
	}

	/** Reports the TTS engine of the latest resume ready, as the phone does. */
	private TextToSpeech ready(int status) {
		// A pause and resume shuts down the earlier engine and creates a new one, so the latest
		// instance is the one to complete.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Stands for the engine finishing start-up: SUCCESS leads to the greeting, and ERROR to
		// the same toast as a missing language.
		shadowOf(tts).getOnInitListener().onInit(status);
		return tts;
	}

	private static void saveCountry(String country) {
		// commit writes at once, so the activity reads the saved country as soon as it starts; the
		// key is the one the settings list uses.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("selected_country", country).commit();
	}

	/** Lets the queued speech end, then reports the recogniser that the app started ready. */
	private SpeechRecognizer listening() {
		// Runs every queued main-thread task, so the app has reached the point where it listens
		// before the recogniser is read.
		ShadowLooper.idleMainLooper();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		// The status icon is compared by its resource id; presence_audio_online marks the app as
		// listening.
		assertEquals(android.R.drawable.presence_audio_online, statusIcon());
		return recognizer;
	}

	/** Lets the app start listening, hears the question and lets DownloadTask fetch the reply. */
	private SpeechRecognizer hear(String question) {
		SpeechRecognizer recognizer = listening();
		// Set before the results arrive, so the task they start is queued on background instead of
		// running at once.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Bundle heard = new Bundle();
		// The first candidate is the question asked; the answers checked in the tests match it,
		// not the second one.
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(question, "why is the sky blue")));
		shadowOf(recognizer).triggerOnResults(heard);
		// The busy icon shows while the reply is still being fetched.
		assertEquals(android.R.drawable.presence_audio_busy, statusIcon());
		// Runs the queued fetch on this thread; its result reaches the main looper, so callers
		// still idle or step it.
		background.runAll();
		return recognizer;
	}

	/** Runs the main looper's tasks one at a time until the condition holds. */
	private static void runUntil(BooleanSupplier condition) {
		// Steps one task at a time, so a test can see a passing state such as the animated mouth
		// that a full idle would run past.
		while (!condition.getAsBoolean()) {
			// Fails instead of looping forever once no task is left and the condition never held.
			assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
			ShadowLooper.runMainLooperOneTask();
		}
	}

	private int statusIcon() {
		ImageView status = app.findViewById(R.id.imageViewAscolto);
		return shadowOf(status.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensTheScreenAndGreetsInTheSelectedCountrysLanguage() {
		// Saved before launch, so the greeting follows the saved country and not the device
		// locale.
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
		// Only a US voice is installed for a German choice, so the app shows the toast and speaks
		// nothing.
		saveCountry("DE");
		launch(Locale.US);
		TextToSpeech tts = ready(TextToSpeech.SUCCESS);
		assertEquals("Language not supported :-(", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tts).getLastSpokenText());

		// Cleared so the second check cannot pass on the first toast.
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
		// The stop button is only clickable while the app speaks.
		assertFalse(stop.isClickable());
		TextToSpeech tts = ready(TextToSpeech.SUCCESS);
		ImageView mouth = app.findViewById(R.id.imageViewMouth);
		// The mouth animates while the greeting is spoken, so the click below lands mid-speech.
		runUntil(() -> mouth.getDrawable() instanceof AnimationDrawable);
		assertTrue(stop.performClick());
		assertTrue(shadowOf(tts).isStopped());
		// Reads the private soundpool field to check which sounds were played.
		SoundPool sounds = ReflectionHelpers.getField(app, "soundpool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.click));
		// The phone reports the cut greeting with onStop, not onDone.
		shadowOf(tts).getUtteranceProgressListener().onStop("greeting", true);
		// Once the cut greeting is reported, the button is disabled again, the animation ends and
		// listening has begun.
		assertFalse(stop.isClickable());
		assertFalse(mouth.getDrawable() instanceof AnimationDrawable);
		assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

		// Turning sound_enabled off must silence the click; clearPlayed keeps the earlier click
		// from counting.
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
		// Listening first, so the busy icon below shows that opening settings ends listening.
		listening();
		app.findViewById(R.id.imageViewPreferences).performClick();
		assertEquals(android.R.drawable.presence_audio_busy, statusIcon());
		assertEquals(ShowSettingsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(app).clickMenuItem(R.id.menu_impostazioni));
		assertEquals(ShowSettingsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Paused as the main screen would be while settings cover it.
		controller.pause();
		@SuppressWarnings("deprecation")
		ShowSettingsActivity settings = Robolectric.setupActivity(ShowSettingsActivity.class);
		@SuppressWarnings("deprecation")
		ListPreference country = (ListPreference) settings.findPreference("selected_country");
		// The country list offers 13 values.
		assertEquals(13, country.getEntryValues().length);
		assertNotNull(settings.findPreference("sound_enabled"));
		// setValue stores the choice under selected_country, which the resume below reads.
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
		// An error that arrives after the pause must not start a new recogniser.
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

		controller.resume();
		// Resuming shuts down the old engine and greets with a new one.
		assertTrue(shadowOf(tts).isShutdown());
		tts = ready(TextToSpeech.SUCCESS);
		assertEquals("Hello! Ask me something.", shadowOf(tts).getLastSpokenText());

		controller.pause().stop().destroy();
		// Full teardown destroys the recogniser the app was using.
		assertTrue(shadowOf(recognizer).isDestroyed());
	}

	@Test
	public void aHeardQuestionIsAnsweredAloudThenItListensAgain() throws Exception {
		service = new AnswersServer(AnswersServer.DATA);
		saveCountry("IT");
		launch(Locale.ITALY);
		TextToSpeech tts = ready(TextToSpeech.SUCCESS);
		SpeechRecognizer recognizer = hear("come crescono le piante");
		// The recogniser is asked for the saved country's language tag.
		assertEquals("it_IT", shadowOf(recognizer).getLastRecognizerIntent()
				.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE));
		ImageView mouth = app.findViewById(R.id.imageViewMouth);
		runUntil(() -> mouth.getDrawable() instanceof AnimationDrawable);
		assertTrue(((AnimationDrawable) mouth.getDrawable()).isRunning());
		assertEquals("Le piante crescono dai semi. Hanno bisogno di luce, acqua e terra.", shadowOf(tts).getLastSpokenText());
		assertTrue(app.findViewById(R.id.imageViewStop).isClickable());
		// After the answer the app listens with a new recogniser and destroys the old one.
		assertNotSame(recognizer, listening());
		assertTrue(shadowOf(recognizer).isDestroyed());
	}

	@Test
	public void unansweredQuestionsFailuresAndRecogniserErrorsListenAgain() throws Exception {
		service = new AnswersServer(AnswersServer.DATA);
		launch(Locale.US);
		TextToSpeech tts = ready(TextToSpeech.SUCCESS);
		// A question without a matching entry gets no reply: only the greeting is spoken, and the
		// app listens again.
		SpeechRecognizer recognizer = hear("what is the meaning of life");
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(tts).getSpokenTextList().size());
		assertNotSame(recognizer, recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer());

		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertNotSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

		// With the server stopped the fetch fails, which shows the connection toast and starts
		// listening again.
		service.stop();
		// Set to null so the After method does not stop the server a second time.
		service = null;
		recognizer = hear("how do plants grow");
		ShadowLooper.idleMainLooper();
		assertEquals("Internet connection not working :-(", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(tts).getSpokenTextList().size());
		assertNotSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	@Test
	public void aLongAnswerIsCutTo3900Characters() throws Exception {
		Path data = Files.createTempFile("answers", ".txt");
		// One "us" entry whose answer is 300 copies of a 17-character phrase, 5100 characters less
		// the trailing space the reader strips, well above the limit.
		Files.writeString(data, "us|tell me a long story\n" + "once upon a time ".repeat(300));
		service = new AnswersServer(data);
		launch(Locale.US);
		TextToSpeech tts = ready(TextToSpeech.SUCCESS);
		hear("tell me a long story");
		ShadowLooper.idleMainLooper();
		// Only the first 3900 characters are spoken.
		assertEquals("once upon a time ".repeat(300).substring(0, 3900), shadowOf(tts).getLastSpokenText());
	}
}
