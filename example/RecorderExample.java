/*
 * A short example that uses the library as an app does, under Robolectric:
 *   mvn -q test -Dtest=RecorderExample -Dinput=a.wav,b.wav -Dname=rd -Dmode=1 -Dout=DIR
 * The microphone is a stand-in: ShadowAudioRecord plays each input WAV (16 kHz mono 16-bit, the
 * samples after its 44-byte header), and stopRecord is called once the file is played out.
 */
package com.bratevia.ai;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecorderExample {
    /**
     * Counted down by the finish listener; replaced for each input because a latch can't be reset.
     */
    private CountDownLatch finished;
    /**
     * A field, not a local, because the onData lambda adds to it and a lambda can't assign a
     * captured local.
     */
    private int samplesHeard;

    @Test
    public void run() throws Exception {
        // A comma-separated list; each file is recorded in its own run, in the given order.
        String[] inputs = System.getProperty("input", "").split(",");
        String name = System.getProperty("name", "rd");
        int mode = Integer.parseInt(System.getProperty("mode", "1"));
        String out = System.getProperty("out", "");
        if (!out.isEmpty())
            new File(out).mkdirs();

        Recorder.init(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        recorder.setFinishListener((type, r) -> {
            System.out.println("onFinish type=" + type + " is_available=" + r.is_available
                    + " no_available_reason=" + r.no_available_reason + " msg=" + r.msg + " snr=" + r.snr
                    + " average_energy=" + r.average_energy + " valid_audio_len_s=" + r.valid_audio_len_s
                    + " is_end=" + r.is_end + " recordpath=" + r.recordpath);
            finished.countDown();
        });

        List<String> recordings = new ArrayList<>();
        for (int n = 1; n <= inputs.length; n++) {
            String input = inputs[n - 1];
            byte[] wav = Files.readAllBytes(Paths.get(input));
            // The samples after the 44-byte header, two bytes each: a 32044-byte file gives 16000
            // samples, and a trailing odd byte is dropped.
            short[] samples = new short[(wav.length - 44) / 2];
            ByteBuffer.wrap(wav, 44, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                int played;

                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                    // Hands out at most size samples; once they are used up, every read returns 0
                    // and calls stopRecord from inside the read.
                    int count = Math.min(size, samples.length - played);
                    if (count == 0)
                        recorder.stopRecord();
                    System.arraycopy(samples, played, data, offset, count);
                    played += count;
                    return count;
                }
            });

            // The n-th input is recorded to DIR/n.wav; without -Dout the path passed is empty and
            // the run is left out of the merge.
            String path = out.isEmpty() ? "" : new File(out, n + ".wav").getPath();
            finished = new CountDownLatch(1);
            samplesHeard = 0;
            System.out.println(input + ": startRecord(\"" + path + "\", \"" + name + "\", " + mode + ")");
            recorder.startRecord(path, name, mode, (data, len) -> samplesHeard += len);
            // Waits at most 5 s and carries on either way, so one silent run doesn't hold up the
            // next input.
            if (!finished.await(5, TimeUnit.SECONDS))
                System.out.println("no onFinish came");
            // Waits until this run's thread has ended, so that onData's count is complete even when
            // no onFinish came.
            recorder.recordThread.join(5000);
            System.out.println("onData handed " + samplesHeard + " samples");
            // Only runs that left a file at their path are merged, so a run that wrote nothing is
            // skipped.
            if (!path.isEmpty() && new File(path).exists())
                recordings.add(path);
        }
        if (!out.isEmpty()) {
            File merged = new File(out, "merged.wav");
            // Joins the kept recordings in input order into DIR/merged.wav and prints its size in
            // bytes.
            recorder.wavMerge(recordings.toArray(new String[0]), merged.getPath());
            System.out.println("wavMerge of " + recordings.size() + " recordings: " + merged + ", "
                    + merged.length() + " bytes");
        }
    }
}
