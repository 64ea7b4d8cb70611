/*
 * Exercises SunmiPrinterBackend against the stub built-in printer, whose paper is
 * sunmi-printer.bin in the files folder. The backend must print again after close and after a
 * binder failure, and it must turn the printer's error callback into an IllegalStateException.
 */
package com.sytadex.bluetoothagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.TransactionTooLargeException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterBackendTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File paper = new File(context.getFilesDir(), "sunmi-printer.bin");
    private final SunmiPrinterBackend backend = new SunmiPrinterBackend(context);

    @Test
    public void printsAgainAfterClose() throws Exception {
        backend.print("one\n".getBytes(StandardCharsets.UTF_8));
        backend.close();
        backend.print("two\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("one\ntwo\n", new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void printsAgainAfterARemoteException() throws Exception {
        // 2 << 20 is 2 MiB, which is over the stub's 1 MiB limit, so nothing is written and the
        // later 4-byte job is the whole file.
        assertThrows(TransactionTooLargeException.class, () -> backend.print(new byte[2 << 20]));
        backend.print("one\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(4, paper.length());
    }

    @Test
    public void aFailedJobThrowsThePrintersError() {
        // Making the paper path a directory makes the stub's FileOutputStream fail, and the stub
        // reports that as error -1.
        assertTrue(paper.mkdirs());
        Exception failure = assertThrows(IllegalStateException.class,
                () -> backend.print(new byte[] {1}));
        assertTrue(failure.getMessage().startsWith("Sunmi printer error -1: "));
    }
}
