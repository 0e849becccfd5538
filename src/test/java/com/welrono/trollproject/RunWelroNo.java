package com.welrono.trollproject;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import yql.AnswersServer;

/**
 * The start command: runs the app in Robolectric, which plays the phone. It starts the answers
 * stand-in, launches WelroNo, installs the voices, reports the speech engine ready, then hands each
 * question of -Dsay (split at '|') to the app's recogniser as heard speech. It prints what the app
 * says, each question, each toast and each time the app listens. -Dlocale takes Robolectric
 * qualifiers such as it-rIT for the phone's language. Not a test: surefire's includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunWelroNo {
	private TextToSpeech tts;
	private SpeechRecognizer recognizer;
	private int said;
	private int toasts;

	@Test
	public void run() throws Exception {
		if (System.getProperty("locale") != null) {
			RuntimeEnvironment.setQualifiers(System.getProperty("locale"));
		}
		for (Locale voice : Locale.getAvailableLocales()) {
			ShadowTextToSpeech.addLanguageAvailability(voice);
		}
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		AnswersServer service = new AnswersServer(AnswersServer.DATA);
		Robolectric.buildActivity(WelroNo.class).setup();
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		report();
		for (String question : System.getProperty("say", "").split("\\|")) {
			if (recognizer == null || question.isEmpty()) {
				break;
			}
			System.out.println("You: " + question);
			Bundle heard = new Bundle();
			heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(question)));
			shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
			shadowOf(recognizer).triggerOnResults(heard);
			background.runAll();
			report();
		}
		service.stop();
	}

	/** Lets the app run until it waits, and prints what it said, showed and whether it listens. */
	private void report() {
		ShadowLooper.idleMainLooper();
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		for (; said < spoken.size(); said++) {
			System.out.println("WelroNo: " + spoken.get(said));
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (ShadowSpeechRecognizer.getLatestSpeechRecognizer() != recognizer) {
			recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
			System.out.println("(listening)");
		}
	}
}
