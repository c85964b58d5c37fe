package cn.com.meldanix.moa;

import static org.junit.Assert.*;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import cn.com.meldanix.update.Update;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private Update update;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        update = (Update) appView.getPluginManager().getPlugin("Update");
    }

    @Test
    public void startsWithTheUpdatePlugin() {
        assertNotNull(update);
    }
}
