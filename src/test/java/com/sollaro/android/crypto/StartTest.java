package com.sollaro.android.crypto;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.host.HostRunner;
import com.sollaro.android.crypto.list.ListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class StartTest {

    @BeforeClass
    public static void standIns() throws Exception {
        Host.startStandIns();
    }

    @Test
    public void splashLeadsToTheCoinList() throws Exception {
        Host.startProcess();
        Host.launch(SplashScreenActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        ListActivity list = Host.follow(ListActivity.class, 30000);
        Host.waitFor("coin table", () -> Host.texts(list).contains("Bitcoin"), 30000);
    }
}
