/*
 * Walks the app screen by screen for at most 12 steps. Each step saves the screen and any showing
 * dialog, answers that dialog, presses accept on the terms screen, then starts whatever activity
 * the screen started next. The walk stops at the step limit, or when no next activity with a
 * component was started.
 */
package com.pelvalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see the README): the app as a user starts it, on the replacement server. It
 * starts Main (with the link in -Dlink, if any), follows every screen the app opens, accepting the
 * terms and reading each dialog as a user would, and prints each screen's class and text and writes
 * its picture to target/screens/.
 */
public class StartApp extends AppTest {

    /**
     * false makes the run begin as a first start, so the terms screen appears.
     */
    @Override
    protected boolean acceptedTerms() {
        return false;
    }

    @Test
    public void start() throws Exception {
        // An empty property gives a plain ACTION_MAIN start; otherwise the link opens as an
        // ACTION_VIEW intent.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity screen = start(Main.class, intent);
        for (int n = 1; screen != null && n <= 12; n++) {
            show(n, screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
            // The latest dialog may belong to an earlier screen, so it is handled only while it is
            // showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show(n, screen.getClass().getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
                // The negative button is preferred. A missing or hidden one falls back to the
                // positive button, and a dialog with neither visible button is dismissed.
                View ok = dialog.findViewById(R.id.negativeButton);
                if (ok == null || ok.getVisibility() != View.VISIBLE) {
                    ok = dialog.findViewById(R.id.positiveButton);
                }
                if (ok != null && ok.getVisibility() == View.VISIBLE) {
                    ok.performClick();
                } else {
                    dialog.dismiss();
                }
                settle();
            }
            if (screen instanceof TermsActivity) {
                screen.findViewById(R.id.acceptButton).performClick();
            }
            // The next screen is started from its component's class name; no intent, or an intent
            // naming no component, ends the walk.
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null || next.getComponent() == null ? null
                    : start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
    }

    static void show(int n, String name, View root) throws Exception {
        // The width is exactly 480 and the height at most 800. The height floor of 1 keeps
        // createBitmap from getting a zero size, which it rejects.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), Math.max(1, root.getMeasuredHeight()));
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + n + " " + name + ":" + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // File names put the step first, so step 3 on Main gives "03-Main.png" and
        // "03-Main-dialog.png", and the pictures sort in order.
        FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", n, name)));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE hides its whole subtree, so none of that subtree's text is
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text is gathered depth first, each non-empty text in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
