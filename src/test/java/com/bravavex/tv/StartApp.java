package com.bravavex.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in the Robolectric host, not a test (surefire's default includes skip this
 * name; the README runs it by name). With the stand-ins of stubs/ running and the device online,
 * it starts the manifest's launcher activity, lets the screen settle, prints its texts and saves
 * target/screenshot.png. -Dstart.activity=NAME starts that activity instead, with -Dstart.id=N
 * as its "id" extra.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @SuppressWarnings("unchecked")
    @Test public void start() throws Exception {
        Host.online();
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("start.activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        if (name.isEmpty()) intent.setClassName(app, app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        else intent = new Intent().setClassName(app, app.getPackageName() + "." + name).putExtra("id", Integer.getInteger("start.id", 0));
        Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        Host.settle(300);
        System.out.println("== " + intent.getComponent().getShortClassName());
        for (String t : Host.texts(a.getWindow().getDecorView())) if (!t.isEmpty()) System.out.println(t);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("== dialog\n" + String.join("\n", Host.texts(dialog.getWindow().getDecorView())));
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== screenshot: target/screenshot.png");
    }
}
