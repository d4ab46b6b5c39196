package com.sollaro.android.crypto;

import com.sollaro.android.crypto.host.AppTest;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void splashLeadsToTheCoinList() {
        startApp();
    }
}
