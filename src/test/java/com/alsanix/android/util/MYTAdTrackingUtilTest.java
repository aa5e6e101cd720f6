/*
 * Copies the server data folder stubs/server/data into a temporary folder, turns the cylevik_sdk
 * build attribute on in the copied app.json, and has a MYTStandInServer serve the copy. The home
 * screen then loads app data with tracking switched on. An install referrer broadcast carrying a
 * token is sent before the home activity starts. The test waits for the tracker hit and checks
 * that there is exactly one, and its path, package and token.
 */
package com.alsanix.android.util;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.server.standin.MYTStandInServer;
import com.alsanix.android.ui.MYTHomeActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Conversion tracking: once the home screen has loaded app data whose build attributes turn the
 * tracker on, the install conversion, with the token from the install referrer, reaches the
 * tracker's server.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTAdTrackingUtilTest
{
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();
    private MYTStandInServer mServer;

    @After
    public void tearDown()
    {
        TestSetup.stopServer(mServer);
    }

    @Test
    public void homeScreenSendsTheInstallConversionToTheTracker() throws Exception
    {
        Path data = mFolder.getRoot().toPath();
        Path source = Paths.get("stubs/server/data");
        // Files.walk yields each directory before its contents, and copying a directory creates an
        // empty one, so parents exist before their files. The root maps onto the empty temporary
        // folder itself, which REPLACE_EXISTING allows.
        try (Stream<Path> files = Files.walk(source))
        {
            for (Path file : files.collect(Collectors.toList()))
            {
                Files.copy(file, data.resolve(source.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path appJson = data.resolve("app.json");
        String json = new String(Files.readAllBytes(appJson), StandardCharsets.UTF_8);
        // The build attributes are held as an escaped JSON string inside app.json, hence the
        // escaped quotes in both search and replacement text.
        Files.write(appJson, json.replace("\\\"cylevik_sdk\\\": false", "\\\"cylevik_sdk\\\": true").getBytes(StandardCharsets.UTF_8));
        mServer = TestSetup.startServer(new MYTStandInServer(new File(data.toString())));
        // The referrer "pxlabc123" must turn up in the hit as token=abc123.
        MYTApplication.getContext().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(MYTApplication.getContext().getPackageName()).putExtra("referrer", "pxlabc123"));

        Robolectric.buildActivity(MYTHomeActivity.class).setup();
        // The tracker waits 5 s for the install referrer before it sends the install.
        waitFor(() -> !mServer.getTrackerHits().isEmpty());

        List<String> hits = mServer.getTrackerHits();
        // Exactly one hit is expected: the install conversion.
        assertEquals(1, hits.size());
        assertTrue(hits.get(0), hits.get(0).startsWith("/cn/?package=com.alsanix.android.app1033&"));
        assertTrue(hits.get(0), hits.get(0).contains("&token=abc123"));
    }
}
