package com.sollaro.android.crypto.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sollaro.android.crypto.SplashScreenActivity;
import com.sollaro.android.crypto.list.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app as a user would, with Robolectric as its host: the stand-in servers, the process, the launcher
 * activity; then follows the app to its coin list and leaves target/screen.png and target/screen.txt (the shown texts).
 * Run with: mvn -B -ntp test -Dtest=Launcher
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Host.startStandIns();
        Host.startProcess();
        Host.launch(SplashScreenActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        ListActivity list = Host.follow(ListActivity.class, 30000);
        Host.waitFor("the coin list", () -> Host.texts(list).contains("Bitcoin"), 30000);
        Host.pump(2000);
        View root = list.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File("target/screen.txt").toPath(), Host.texts(list).getBytes(StandardCharsets.UTF_8));
    }
}
