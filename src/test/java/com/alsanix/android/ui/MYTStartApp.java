/*
 * Starts the home screen through MYTHomeActivityTest.startHome against a MYTStandInServer, which
 * is started once before the class and stopped once after it. It lays out the window at 480 by 800
 * pixels and prints the title, the action bar tabs with the selected one starred, and every
 * visible non-empty text. It then draws the same view tree into a bitmap of that size and writes
 * it as a PNG to target/screen.png. NATIVE graphics mode is what makes drawing produce real
 * pixels.
 */
package com.alsanix.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsanix.android.TestSetup;
import com.alsanix.android.server.standin.MYTStandInServer;

import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the app starts as a phone's launcher starts it, against the server
 * stand-in, and prints what its screen shows once the first load is done; target/screen.png
 * holds a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MYTStartApp
{
    private static MYTStandInServer sServer;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Static because @BeforeClass and @AfterClass methods are static and share one server for
        // the class.
        sServer = TestSetup.startServer(new MYTStandInServer());
    }

    @AfterClass
    public static void stopServer()
    {
        TestSetup.stopServer(sServer);
    }

    @Test
    public void start() throws Exception
    {
        MYTHomeActivity activity = MYTHomeActivityTest.startHome();
        View root = activity.getWindow().getDecorView().getRootView();
        // Exact measure specs, with the matching layout, give the view tree the same 480×800 size
        // as the bitmap it is drawn into below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        StringBuilder screen = new StringBuilder("Title: ").append(activity.getTitle()).append("\nTabs:");
        ActionBar actionBar = activity.getSupportActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++)
        {
            // For two tabs "A" and "B" with the first selected, this appends " [A*] [B]".
            screen.append(" [").append(actionBar.getTabAt(i).getText()).append(actionBar.getSelectedTab() == actionBar.getTabAt(i) ? "*]" : "]");
        }
        screen.append("\nOn screen:\n");
        appendTexts(root, screen);
        System.out.print(screen);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist; try-with-resources
        // closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void appendTexts(View view, StringBuilder screen)
    {
        // A view that is invisible or gone cuts off its whole subtree, so its children are not
        // printed even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Anything extending TextView counts, such as buttons and edit fields; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            screen.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            // Depth-first, in child order, so the printed lines follow the order of the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                appendTexts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
