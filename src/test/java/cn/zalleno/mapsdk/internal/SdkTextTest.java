/*
 * Checks that SDK text follows the language the SDK is initialised with. check initialises
 * MapsInitializer for one language and compares three values with expected ones: a UI label from
 * SdkUiText, a guidance cue translated by SdkLanguage, and the text for an error. The first test
 * runs it for Chinese, English and Burmese in turn. The second covers tag normalisation and
 * numbers in cue templates. The third expects a DeliveryLocationView fed only stale fixes to show
 * its timeout text in each language.
 */
package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import cn.zalleno.mapsdk.StubService;
import cn.zalleno.mapsdk.delivery.DeliveryLocationClient;
import cn.zalleno.mapsdk.delivery.DeliveryLocationView;
import cn.zalleno.mapsdk.i18n.SdkLanguage;
import cn.zalleno.mapsdk.services.core.MapsInitializer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SDK text in the language the SDK client is set to. */
@RunWith(RobolectricTestRunner.class)
public class SdkTextTest {
    /**
     * One cue with a distance, a turn and a road name; each translation below must keep 300 and
     * the road name unchanged.
     */
    private static final String CUE = "前方300米，左转，进入人民路";

    /**
     * Installs the stub and initialises the SDK with the given language, then reads a label, the
     * cue as translated for the language SdkUiText reports, and the text for an error.
     */
    private void check(String language, String save, String cue) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = StubService.install(StubService.KEY);
        MapsInitializer.initialize(context, url, "town", language);
        assertEquals(save, SdkUiText.text(context, "保存"));
        // The language passed to instruction is read back from SdkUiText, so this also checks that
        // initialize stored it.
        assertEquals(cue, SdkLanguage.instruction(SdkUiText.language(context), CUE));
        // An IllegalStateException with no message is expected to give null in each of the three
        // languages.
        assertEquals(null, SdkUiText.error(context, new IllegalStateException()));
    }

    @Test
    public void guidanceAndLabelsFollowTheClientLanguage() throws Exception {
        check("zh-CN", "保存", CUE);
        check("en-US", "Save", "In 300 m, Turn left onto 人民路");
        check("my-MM", "သိမ်းမည်", "ရှေ့ 300 မီတာတွင် ဘယ်ဘက်ကွေ့ပါ၊ 人民路 သို့ ဝင်ပါ");
    }

    @Test
    public void unknownTagsFallBackToChineseAndTemplatesKeepTheirNumbers() {
        // An unsupported tag falls back to Chinese, and en_GB, with an underscore, still counts as
        // English.
        assertEquals(SdkLanguage.CHINESE, SdkLanguage.normalize("fr-FR"));
        assertEquals(SdkLanguage.ENGLISH, SdkLanguage.normalize("en_GB"));
        // The ordinal 2 and the road name are carried over unchanged into the English template.
        assertEquals("At junction 2, Turn right onto 中心街",
                SdkLanguage.instruction("en-US", "第2个路口，右转，进入中心街"));
        // A bare "en" tag is enough, and the decimal 1.5 survives while 公里 becomes km.
        assertEquals("Continue on this road for 1.5 km", SdkLanguage.instruction("en", "沿当前道路继续行驶1.5公里"));
    }

    @Test
    public void theDeliveryCardShowsATimeoutInItsLanguage() throws Exception {
        // The system LocationManager through which fixes are simulated below.
        LocationManager locations = StubService.locationHost();
        DeliveryLocationView card = new DeliveryLocationView(RuntimeEnvironment.getApplication());
        // A card bound to a fresh DeliveryLocationClient, with null as the second argument.
        card.bind(new DeliveryLocationClient(RuntimeEnvironment.getApplication()), null);
        // The device clock has run long enough for a fix taken 7 s ago.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        String[][] expected = {{"en-US", "Location timed out, please try again"},
                {"my-MM", "တည်နေရာရှာချိန် ကုန်သွားပါပြီ၊ ထပ်စမ်းကြည့်ပါ"}};
        for (String[] language : expected) {
            // The language is switched on the same card before each locate, so the second pass
            // also checks that the text follows a change.
            card.setLanguage(language[0]);
            card.locate();
            // Within the 10 s the card waits, only fixes taken 7 s before they arrive.
            StubService.await(() -> {
                Location late = StubService.fix(21.6724, 100.0224, 6);
                // Both the wall-clock time and the elapsed-realtime stamp are moved back 7 s, so
                // the fix is 7 s old by either clock.
                late.setTime(late.getTime() - 7_000);
                late.setElapsedRealtimeNanos(late.getElapsedRealtimeNanos() - 7_000_000_000L);
                shadowOf(locations).simulateLocation(late);
                // Done once any TextView among the views CollectionPageTest.all returns for the
                // card shows the expected timeout text.
                return CollectionPageTest.all(card).stream().anyMatch(view -> view instanceof TextView
                        && language[1].equals(((TextView) view).getText().toString())) ? true : null;
            }, 100);
        }
    }
}
