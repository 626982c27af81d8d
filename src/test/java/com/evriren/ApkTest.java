package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.evriren.expansion.ExpansionPackManager_impl_base;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the game takes from its APK: the resource path and, as a fallback, the native library. */
public class ApkTest extends GameTestBase {

    @Test
    public void withoutExpansionTheApkIsTheResourcePath() {
        startGame();
        Object[] init = ShadowAMTRoot.calls("init").get(0).args;
        assertEquals(Arrays.asList(activity.getApplicationInfo().sourceDir, ""), Arrays.asList(init[0], init[1]));
    }

    static final List<String> seen = new ArrayList<String>();

    /** GameActivity handing in an expansion implementation (the program's own hands in none). */
    @Implements(GameActivity.class)
    public static class ShadowExpansionGame extends ShadowActivity {
        @Implementation
        public ExpansionPackManager_impl_base getExpansionManagerImpl() {
            return new ExpansionPackManager_impl_base() {
                public void init(Runnable onComplete) {
                    seen.add("init");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> { seen.add("ready"); onComplete.run(); }, 100);
                }
                public String getExpansionFilePath(boolean isMainFile) {
                    return !seen.contains("ready") ? "" : isMainFile ? "/obb/main.obb" : "/obb/patch.obb";
                }
                public void onStart() { seen.add("onStart"); }
                public void onStop() {}
                public void onDestroy() {}
            };
        }
    }

    @Test
    @Config(shadows = ShadowExpansionGame.class)
    public void givenImplementationGivesResourcePathsOnceReady() {
        seen.clear();
        startGame();
        Object[] init = ShadowAMTRoot.calls("init").get(0).args;
        assertEquals(Arrays.asList("/obb/main.obb", "/obb/patch.obb"), Arrays.asList(init[0], init[1]));
        // Its start is caught up, and the queue waited for it to be ready.
        assertEquals(Arrays.asList("init", "onStart", "ready"), seen);
    }

    /**
     * Robolectric's System.loadLibrary never fails, so loadSharedLibrary's fallback is not reached:
     * this runs its unpacking step with the arguments it passes.
     */
    @Test
    public void libraryFallbackUnpacksLibraryOfThisAbiAndMissingEntryThrows() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        String entry = "lib/" + Build.CPU_ABI + "/libevriren.so";
        byte[] library = { 0x7f, 'E', 'L', 'F' };
        File apk = new File(app.getCacheDir(), "with-lib.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(library);
        }
        String appRoot = app.getFilesDir().toString();
        UnzipUtil.extractFile(apk.getPath(), entry, appRoot);
        assertArrayEquals(library, Files.readAllBytes(new File(appRoot, "libevriren.so").toPath()));
        // The phone stand-in's own APK carries no native library.
        assertThrows(IOException.class, () -> UnzipUtil.extractFile(app.getApplicationInfo().sourceDir, entry, appRoot));
    }
}
