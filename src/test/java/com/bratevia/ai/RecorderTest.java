/*
 * Drives Recorder through Robolectric with a microphone fed by ShadowAudioRecord, and checks what
 * an app would see: the type and AudioInfoResponse given to the finish listener, the sample count
 * handed to onData, and the WAV files left on disk. setUp installs one finish listener that stores
 * type and response and reads the reported recording at once. record arms a fresh latch, installs
 * a source that plays the given samples and calls stopRecord when they run out, starts the run,
 * waits for onFinish and joins recordThread. signal builds the test audio from tone and silence
 * segments, and samplesOf parses a 44-byte-header WAV while asserting its size fields.
 */
package com.bratevia.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Parcel;

import app.vad.audio.WavWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Each job through Recorder as an app joins it, with a microphone fed by ShadowAudioRecord. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Each test gets a fresh folder that is removed afterwards, so paths from pathIn never carry
     * files over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Recorder recorder;
    private CountDownLatch finished;
    /**
     * The fields below are written from the callbacks and the source, and read by the test after
     * record returns.
     */
    private String type;
    private AudioInfoResponse response;
    private int samplesHeard;
    /**
     * Set only when the source ran dry and called stopRecord itself; a test that expects false
     * shows the run ended on its own before the input was used up.
     */
    private boolean playedOut;
    private byte[] recorded;

    @Before
    public void setUp() {
        Recorder.init(RuntimeEnvironment.getApplication());
        recorder = new Recorder();
        recorder.setFinishListener((type, response) -> {
            this.type = type;
            this.response = response;
            // An app reads the recording as soon as its path is reported.
            if (response.recordpath != null)
                recorded = read(response.recordpath);
            finished.countDown();
        });
    }

    /** Plays samples into one startRecord and stops it when they run out; true when onFinish came. */
    private boolean record(String path, String name, int mode, short[] samples) throws Exception {
        // A CountDownLatch can't be reset, so each call makes a new one; the listener counts down
        // whichever latch the field holds at that moment.
        finished = new CountDownLatch(1);
        samplesHeard = 0;
        playedOut = false;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int played;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // The source hands out at most the requested size; for example, with 100 samples
                // left and size 256 it returns 100, and every read after that returns 0 and calls
                // stopRecord again.
                int n = Math.min(size, samples.length - played);
                if (n == 0) {
                    playedOut = true;
                    recorder.stopRecord();
                }
                System.arraycopy(samples, played, data, offset, n);
                played += n;
                return n;
            }
        });
        // onData adds each len, so after the join samplesHeard can be compared with the number of
        // samples played.
        recorder.startRecord(path, name, mode, (data, len) -> samplesHeard += len);
        boolean came = finished.await(5, TimeUnit.SECONDS);
        // Waits up to 5 s for the run's thread to end, so no onData call is still counting and the
        // thread is done with this source before the next call installs another.
        recorder.recordThread.join(5000);
        return came;
    }

    /** Pairs of seconds and amplitude: a 440 Hz tone, or silence for amplitude 0. */
    private static short[] signal(double... secondsAndAmplitudes) {
        // Both loops truncate seconds times sampleRate the same way per segment, so the total
        // always matches the samples filled.
        int total = 0;
        for (int i = 0; i < secondsAndAmplitudes.length; i += 2)
            total += (int) (secondsAndAmplitudes[i] * Recorder.sampleRate);
        short[] samples = new short[total];
        int at = 0;
        for (int i = 0; i < secondsAndAmplitudes.length; i += 2) {
            int end = at + (int) (secondsAndAmplitudes[i] * Recorder.sampleRate);
            // t restarts at 0 in each segment, so every tone segment starts at phase 0, and an
            // amplitude of 0 leaves the segment as zeros.
            for (int t = 0; at < end; at++, t++)
                samples[at] = (short) (secondsAndAmplitudes[i + 1] * Math.sin(2 * Math.PI * 440 * t / Recorder.sampleRate));
        }
        return samples;
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            // Wrapped unchecked so that read can be called inside the finish listener lambda,
            // which can't throw IOException.
            throw new UncheckedIOException(e);
        }
    }

    private static short[] samplesOf(byte[] wav) {
        ByteBuffer bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 4 holds the RIFF size, which is the file length minus 8, and offset 40 holds the
        // data size, which is the length minus 44, both little-endian; a header that disagrees
        // with the file length fails the test.
        assertEquals(bytes.limit() - 8, bytes.getInt(4));
        assertEquals(bytes.limit() - 44, bytes.getInt(40));
        short[] samples = new short[(bytes.limit() - 44) / 2];
        // The short view starts at the buffer's position and keeps its byte order, so both must be
        // set before asShortBuffer; a 48044-byte file gives 24000 samples.
        bytes.position(44);
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    private String pathIn(String name) {
        return new File(folder.getRoot(), name).getAbsolutePath();
    }

    @Test
    public void recordOnlyWritesTheMicrophoneToTheGivenWav() throws Exception {
        short[] tone = signal(1.2, 3000);
        // Mode 2 with any name only records: every played sample must reach onData and the file
        // unchanged.
        assertTrue(record(pathIn("a.wav"), "any", 2, tone));
        assertEquals(Recorder.RECORDER_VAD, type);
        assertEquals(pathIn("a.wav"), response.recordpath);
        assertTrue(response.is_available);
        assertEquals(tone.length, samplesHeard);
        assertArrayEquals(tone, samplesOf(recorded));

        // A path that can't be recorded to is reported as unavailable.
        assertTrue(record(pathIn("b.mp3"), "any", 2, tone));
        assertFalse(response.is_available);
        assertFalse(new File(pathIn("b.mp3")).exists());
        assertTrue(record(pathIn("missing/c.wav"), "any", 2, tone));
        assertFalse(response.is_available);
        new WavWriter(pathIn("missing/c.wav"), 1, Recorder.sampleRate, AudioFormat.ENCODING_PCM_16BIT).finish();
    }

    @Test
    public void aNewRecordingWaitsForTheStoppedOneToFinish() throws Exception {
        // reading opens once the first run is inside onData, stopped records that run's thread,
        // restarted holds it there until the second startRecord has been issued, and readingAgain
        // counts the second run's onData calls.
        CountDownLatch reading = new CountDownLatch(1);
        Thread[] stopped = new Thread[1];
        CountDownLatch restarted = new CountDownLatch(1);
        AtomicReference<CountDownLatch> readingAgain = new AtomicReference<>(new CountDownLatch(1));
        finished = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Returns size without filling the buffer, so reads never run dry and only
                // stopRecord ends a run.
                return size;
            }
        });
        recorder.setFinishListener((type, response) -> {
            this.response = response;
            // The stopped run takes a while to finish; the new one must not record meanwhile.
            if (pathIn("a.wav").equals(response.recordpath))
                await(readingAgain.get(), 1);
            finished.countDown();
        });
        recorder.startRecord(pathIn("a.wav"), "any", 2, (data, len) -> {
            stopped[0] = Thread.currentThread();
            reading.countDown();
            // Blocks the first run inside a read, so stopRecord and the second startRecord both
            // happen while it is still recording.
            await(restarted, 5);
        });
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        recorder.stopRecord();
        recorder.startRecord(pathIn("b.wav"), "any", 2, (data, len) -> readingAgain.get().countDown());
        restarted.countDown();
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(pathIn("a.wav"), response.recordpath);
        // The new run goes on recording after the stopped one has released its microphone.
        stopped[0].join(5000);
        finished = new CountDownLatch(1);
        // A new latch of 2, made only after the first thread has ended, needs two onData calls
        // from the second run that came after the first run's microphone was released.
        readingAgain.set(new CountDownLatch(2));
        assertTrue(readingAgain.get().await(5, TimeUnit.SECONDS));
        recorder.stopRecord();
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(pathIn("b.wav"), response.recordpath);
    }

    private static boolean await(CountDownLatch latch, int seconds) {
        try {
            return latch.await(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void offlineCheckPassesSpeechWithItsFiguresAndResult() throws Exception {
        // Half a second of silence, 1.5 s of tone at amplitude 3000, then half a second of
        // silence, checked offline with model rd.
        short[] speech = signal(0.5, 0, 1.5, 3000, 0.5, 0);
        assertTrue(record(pathIn("r.wav"), "rd", 1, speech));
        assertEquals(Recorder.RECORDER_VAD, type);
        assertTrue(response.msg, response.is_available);
        assertEquals(Recorder.AUDIO_CHECK_PASS, response.no_available_reason);
        // Under ShadowKvpt's formula, a sine of amplitude 3000 has a mean square of 3000 squared
        // over 2, which is 4.5e6, and 10 times log10 of that is about 66.53 dB; the silent frames
        // give a floor of 0 dB, so snr equals the energy.
        assertEquals(66.5, response.average_energy, 0.5);
        assertEquals(66.5, response.snr, 0.5);
        assertEquals(1.5, response.valid_audio_len_s, 0.001);
        short[] result = samplesOf(read(pathIn("r.wav")));
        // Only the speech is kept: 1.5 s of tone is 24000 samples, and the half second of leading
        // silence, 8000 samples, is cut off, so result[100] matches speech[8100].
        assertEquals(24000, result.length);
        assertEquals(speech[8000 + 100], result[100]);
        // The untrimmed input is expected in the app's cache as recorder_vad_source_0.wav.
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "recorder_vad_source_0.wav");
        assertArrayEquals(speech, samplesOf(read(source.getPath())));
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aMicrophoneThatFailsIsReportedAndReleased() throws Exception {
        // First native_setup fails, then setup succeeds but native_start fails; both runs must
        // report unavailable and leave audioRecord null.
        BusyMicrophone.failSetup = true;
        assertTrue(record("", "rd", 1, signal(1, 0)));
        assertFalse(response.is_available);
        assertNull(recorder.audioRecord);
        BusyMicrophone.failSetup = false;
        assertTrue(record("", "rd", 1, signal(1, 0)));
        assertFalse(response.is_available);
        assertNull(recorder.audioRecord);
    }

    /** A microphone that can't be opened, or when opened, can't be started. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        static boolean failSetup;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Returns sampleRate as the minimum buffer size, a positive value, so only setup and
            // start fail.
            return sampleRate;
        }

        @Implementation
        protected int native_setup(Object audioRecord, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int bufferSize, int[] sessionId, Parcel attributionSource,
                long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
            return failSetup ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    public void offlineCheckNamesEachReasonAndAMissingModel() throws Exception {
        // Each input misses exactly one check: all silence misses snr, a tone at amplitude 20
        // misses energy, and half a second of tone with td misses length.
        record(pathIn("r.wav"), "rd", 1, signal(2.5, 0));
        assertEquals(Recorder.SNR_NO_PASS, response.no_available_reason);
        record(pathIn("r.wav"), "rd", 1, signal(0.5, 0, 1.5, 20, 0.5, 0));
        assertEquals(Recorder.AVERAGE_ENERGE_NO_PASS, response.no_available_reason);
        record(pathIn("r.wav"), "td", 1, signal(0.5, 0, 0.5, 3000, 0.5, 0));
        assertEquals(Recorder.AUDIO_LENGTH_NO_PASS, response.no_available_reason);
        assertFalse(response.is_available);

        // Model name xx has no model file, so the run is expected to end with the message model
        // not loaded.
        assertTrue(record("", "xx", 1, signal(0.5, 0, 1.5, 3000, 0.5, 0)));
        assertFalse(response.is_available);
        assertEquals("model not loaded", response.msg);
    }

    @Test
    public void onlineCheckWithEndPointFinishesAfterTheSpeech() throws Exception {
        // Mode 0 with td: the 5 s of trailing silence lets the end point finish the run before the
        // input runs out, so playedOut stays false and the file holds only the 1.5 s of tone.
        assertTrue(record(pathIn("t.wav"), "td", 0, signal(0.5, 0, 1.5, 3000, 5, 0)));
        assertFalse(playedOut);
        assertEquals(Recorder.RECORDER_VAD, type);
        assertTrue(response.msg, response.is_available);
        assertEquals(24000, samplesOf(read(pathIn("t.wav"))).length);
    }

    @Test
    public void onlineCheckWithoutEndPointClosesAfterStop() throws Exception {
        // Mode 1 with ti: 1.5 s of tone is too short and 2.5 s passes, and the run ends only
        // through stopRecord, so playedOut is true.
        assertTrue(record(pathIn("i.wav"), "ti", 1, signal(0.5, 0, 1.5, 3000, 0.5, 0)));
        assertEquals(Recorder.AUDIO_LENGTH_NO_PASS, response.no_available_reason);
        assertTrue(record(pathIn("i.wav"), "ti", 1, signal(0.5, 0, 2.5, 3000, 0.5, 0)));
        assertTrue(playedOut);
        assertEquals(Recorder.RECORDER_VAD, type);
        assertTrue(response.msg, response.is_available);
        assertEquals(2.5, response.valid_audio_len_s, 0.001);
    }

    @Test
    public void environmentCheckTellsQuietFromLoud() throws Exception {
        // Five seconds of silence passes the environment check before the input ends; a loud tone
        // at amplitude 5000 fails on average energy.
        assertTrue(record("", "env", 1, signal(5, 0)));
        assertFalse(playedOut);
        assertEquals(Recorder.RECORDER_ENV, type);
        assertTrue(response.is_available);
        assertTrue(record("", "env", 0, signal(5, 5000)));
        assertFalse(response.is_available);
        assertEquals(Recorder.AVERAGE_ENERGE_NO_PASS, response.no_available_reason);
    }

    @Test
    public void wavMergeJoinsRecordingsInOrder() throws Exception {
        // Different lengths and amplitudes, so the merge must hold a's samples followed by b's, in
        // the given order.
        short[] first = signal(0.5, 1000);
        short[] second = signal(0.7, 2000);
        record(pathIn("a.wav"), "any", 2, first);
        record(pathIn("b.wav"), "any", 2, second);
        recorder.wavMerge(new String[] {pathIn("a.wav"), pathIn("b.wav")}, pathIn("m.wav"));
        short[] merged = samplesOf(read(pathIn("m.wav")));
        short[] expected = new short[first.length + second.length];
        System.arraycopy(first, 0, expected, 0, first.length);
        System.arraycopy(second, 0, expected, first.length, second.length);
        assertArrayEquals(expected, merged);
    }
}
