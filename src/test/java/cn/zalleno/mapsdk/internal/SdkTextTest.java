package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.zalleno.mapsdk.StubService;
import cn.zalleno.mapsdk.i18n.SdkLanguage;
import cn.zalleno.mapsdk.services.core.MapsInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SDK text in the language the SDK client is set to. */
@RunWith(RobolectricTestRunner.class)
public class SdkTextTest {
    private static final String CUE = "前方300米，左转，进入人民路";

    private void check(String language, String save, String cue) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = StubService.install(StubService.KEY);
        MapsInitializer.initialize(context, url, "town", language);
        assertEquals(save, SdkUiText.text(context, "保存"));
        assertEquals(cue, SdkLanguage.instruction(SdkUiText.language(context), CUE));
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
        assertEquals(SdkLanguage.CHINESE, SdkLanguage.normalize("fr-FR"));
        assertEquals(SdkLanguage.ENGLISH, SdkLanguage.normalize("en_GB"));
        assertEquals("At junction 2, Turn right onto 中心街",
                SdkLanguage.instruction("en-US", "第2个路口，右转，进入中心街"));
        assertEquals("Continue on this road for 1.5 km", SdkLanguage.instruction("en", "沿当前道路继续行驶1.5公里"));
    }
}
