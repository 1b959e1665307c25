/*
 * Checks spoken navigation guidance in three parts. NavigationVoice speaks a cue through the
 * platform's text to speech in Chinese, English and Burmese, as seen by Robolectric's
 * ShadowTextToSpeech, and opens a diagnostics dialog. Bundled clips are decoded by
 * OpusVoiceDecoder to WAVE bytes that PcmAudioData reads, normalizes and joins.
 * NavigationVoiceLanguage.localize maps clip names to a language or refuses a language that lacks
 * a recording.
 */
package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import cn.zalleno.mapsdk.StubService;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Spoken guidance: text to speech per language, bundled clips, and the diagnostics dialog. */
@RunWith(RobolectricTestRunner.class)
public class NavigationVoiceTest {
    /**
     * One Chinese cue is used for every language, so each result shows how the voice rendered the
     * same words.
     */
    private static final String CUE = "前方300米，左转";

    /**
     * Engines whose start-up has already been reported, so onInit fires only once per engine.
     */
    private final Set<TextToSpeech> started = new HashSet<>();

    /** No recording of the cue is bundled, so the voice falls back to the platform's text to speech. */
    private String spoken(NavigationVoice voice, String language) throws InterruptedException {
        // Records the text the latest engine last synthesized before announcing, so an old result
        // is not taken for the new one.
        voice.setLanguage(language);
        TextToSpeech previous = ShadowTextToSpeech.getLastTextToSpeechInstance();
        String before = previous == null ? null : shadowOf(previous).getLastSynthesizeToFileText();
        voice.announceRoadWarning(CUE, true);
        return StubService.await(() -> {
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts == null) return null;
            // The engine's start-up report is the host's part.
            if (started.add(tts)) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            String text = shadowOf(tts).getLastSynthesizeToFileText();
            // A text counts as new if it came from another engine, or if it differs from what the
            // same engine had before.
            return text == null || tts == previous && text.equals(before) ? null : text;
        });
    }

    @Test
    public void aCueIsSpokenInChineseEnglishAndBurmese() throws Exception {
        // The shadow engine only reports languages registered here as available.
        for (String tag : new String[] {"zh-CN", "en-US", "my-MM"}) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(tag));
        }
        NavigationVoice voice = new NavigationVoice(RuntimeEnvironment.getApplication(), true);
        // In Chinese the cue is spoken unchanged.
        assertEquals(CUE, spoken(voice, "zh"));
        String english = spoken(voice, "en");
        assertTrue(english, english.contains("300") && english.toLowerCase(Locale.ROOT).contains("left"));
        String burmese = spoken(voice, "my");
        // Burmese output must hold at least one code point from the Myanmar block, U+1000 to
        // U+109F.
        assertTrue(burmese, burmese.codePoints().anyMatch(c -> c >= 0x1000 && c <= 0x109F));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        voice.showDiagnostics(activity, null);
        assertNotNull(ShadowDialog.getLatestDialog());
        voice.shutdown();
    }

    @Test
    public void aBundledClipDecodesToWaveAndClipsJoin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] wave = new OpusVoiceDecoder(context.getAssets()).decode("num_5");
        PcmAudioData clip = PcmAudioData.read(wave);
        // Half a second of tone at 16 kHz.
        assertEquals(16_000, clip.rate);
        assertEquals(1, clip.channels);
        // 0.5 s at 16 000 Hz gives 8 000 frames.
        assertEquals(8_000, clip.frames);
        assertTrue(clip.peak > 0);
        // Normalizing raises the peak of the same clip above its original level.
        PcmAudioData raised = PcmAudioData.read(PcmAudioData.normalizeWave(wave));
        assertTrue(raised.peak > clip.peak);
        // Two 8 000-frame clips joined give 16 000 frames.
        assertEquals(16_000, PcmAudioData.read(PcmWaveJoiner.join(List.of(wave, wave))).frames);
    }

    @Test
    public void aLanguageWithoutTheRecordingIsRefused() {
        List<String> clips = List.of("guidance/150_left", "num_5");
        // For zh-CN the clip names come back unchanged.
        assertEquals(clips, NavigationVoiceLanguage.localize(clips, "zh-CN"));
        // English has no recording of the guidance clip, so the whole list is refused.
        assertThrows(IllegalArgumentException.class, () -> NavigationVoiceLanguage.localize(clips, "en"));
        // Chinese numerals are spelt again for English: 一百二十三 is 1 hundred 23.
        assertEquals(List.of("locale/en/num_1", "locale/en/num_hundred", "locale/en/num_23"),
                NavigationVoiceLanguage.localize(List.of("num_1", "num_hundred", "num_2", "num_ten", "num_3"), "en"));
    }
}
