/*
 * Stand-in for the native libraries kvpt-JNI and audioinfo, which can't be had here: a Robolectric
 * shadow of Kvpt's native members, registered for every run in robolectric.properties. It checks
 * the samples it is given against the thresholds of the model file model_dir/model_name.properties.
 */
package com.bratevia.ai;

import android.media.AudioFormat;

import app.vad.audio.WavWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(Kvpt.class)
public class ShadowKvpt {
    /** A frame is speech when its energy is this many dB above the noise floor. */
    private static final double SPEECH_ABOVE_FLOOR = 10;
    private static final String[] MESSAGES = {"pass", "low snr", "low energy", "too short"};
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();

    /** The state behind one native handle. */
    private static class Engine {
        Properties model;
        int sr;
        short[] samples = new short[0];
        int count;

        void append(short[] data, int len) {
            if (len <= 0)
                return;
            if (count + len > samples.length)
                samples = Arrays.copyOf(samples, Math.max(2 * samples.length, count + len));
            System.arraycopy(data, 0, samples, count, len);
            count += len;
        }

        float value(String name) {
            return Float.parseFloat(model.getProperty(name));
        }

        int frameLength() {
            return sr / 50;
        }
    }

    @Implementation
    protected long createNativeObject() {
        long handle = lastHandle.incrementAndGet();
        engines.put(handle, new Engine());
        return handle;
    }

    @Implementation
    protected int Init(long handle, String model_name, String model_dir, int mode, int sr) {
        Engine engine = engines.get(handle);
        Properties model = new Properties();
        try (InputStream in = new FileInputStream(model_dir + "/" + model_name + ".properties")) {
            model.load(in);
        } catch (IOException e) {
            return -1;
        }
        engine.model = model;
        engine.sr = sr;
        return 0;
    }

    @Implementation
    protected int Release(long handle) {
        engines.remove(handle);
        return 0;
    }

    @Implementation
    protected AudioInfoResponse Offine_Check_Audio(long handle, String record_path, short[] audio_data_array, int frame_len) {
        Engine engine = engines.get(handle);
        if (engine == null || engine.model == null)
            return notLoaded();
        return check(engine, record_path, audio_data_array, frame_len);
    }

    @Implementation
    protected AudioInfoResponse Online_Check_Audio_With_EndPoint(long handle, String record_path, short[] audio_data_array, int frame_len) {
        Engine engine = engines.get(handle);
        if (engine == null || engine.model == null)
            return notLoaded();
        engine.append(audio_data_array, frame_len);
        double[] energies = energies(engine.samples, engine.count, engine.frameLength());
        double speechLevel = noiseFloor(energies) + SPEECH_ABOVE_FLOOR;
        int lastSpeech = -1;
        for (int f = 0; f < energies.length; f++) {
            if (energies[f] >= speechLevel)
                lastSpeech = f;
        }
        int silentFrames = energies.length - 1 - lastSpeech;
        if (lastSpeech >= 0 && silentFrames * engine.frameLength() >= engine.value("end_silence") * engine.sr)
            return check(engine, record_path, engine.samples, engine.count);
        return new AudioInfoResponse();
    }

    @Implementation
    protected AudioInfoResponse Online_Check_Audio_No_EndPoint(long handle, String record_path, short[] audio_data_array, int frame_len, boolean end_flag) {
        Engine engine = engines.get(handle);
        if (engine == null || engine.model == null)
            return notLoaded();
        if (end_flag)
            return check(engine, record_path, engine.samples, engine.count);
        engine.append(audio_data_array, frame_len);
        AudioInfoResponse response = new AudioInfoResponse();
        response.is_available = true;
        return response;
    }

    @Implementation
    protected AudioInfoResponse Online_Check_Audio_Env_Energy(long handle, short[] audio_data_array, int frame_len) {
        Engine engine = engines.get(handle);
        if (engine == null || engine.model == null)
            return notLoaded();
        engine.append(audio_data_array, frame_len);
        AudioInfoResponse response = new AudioInfoResponse();
        if (engine.count < engine.value("env_length") * engine.sr)
            return response;
        double[] energies = energies(engine.samples, engine.count, engine.frameLength());
        response.average_energy = (float) mean(energies, energies.length);
        response.no_available_reason = response.average_energy <= engine.value("env_energy")
                ? Recorder.AUDIO_CHECK_PASS : Recorder.AVERAGE_ENERGE_NO_PASS;
        response.is_available = response.no_available_reason == Recorder.AUDIO_CHECK_PASS;
        response.msg = response.is_available ? "quiet" : "noisy";
        response.is_end = true;
        return response;
    }

    @Implementation
    protected void wavMerge(String[] path_list, String target_path) {
        WavWriter writer = new WavWriter(target_path, 1, Recorder.sampleRate, AudioFormat.ENCODING_PCM_16BIT);
        for (String path : path_list) {
            try {
                byte[] wav = Files.readAllBytes(Paths.get(path));
                writer.writeBytes(Arrays.copyOfRange(wav, 44, wav.length), wav.length - 44);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writer.finish();
    }

    /** The full check of data[0..len): figures, reason and the speech written to recordPath. */
    private static AudioInfoResponse check(Engine engine, String recordPath, short[] data, int len) {
        int frame = engine.frameLength();
        double[] energies = energies(data, len, frame);
        double floor = noiseFloor(energies);
        int first = -1, last = -1, speech = 0;
        double sum = 0;
        for (int f = 0; f < energies.length; f++) {
            if (energies[f] >= floor + SPEECH_ABOVE_FLOOR) {
                if (first < 0)
                    first = f;
                last = f;
                speech++;
                sum += energies[f];
            }
        }
        AudioInfoResponse response = new AudioInfoResponse();
        response.average_energy = speech == 0 ? 0 : (float) (sum / speech);
        response.snr = speech == 0 ? 0 : (float) (response.average_energy - floor);
        response.valid_audio_len_s = speech * frame / (float) engine.sr;
        if (response.snr < engine.value("snr"))
            response.no_available_reason = Recorder.SNR_NO_PASS;
        else if (response.average_energy < engine.value("energy"))
            response.no_available_reason = Recorder.AVERAGE_ENERGE_NO_PASS;
        else if (response.valid_audio_len_s < engine.value("length"))
            response.no_available_reason = Recorder.AUDIO_LENGTH_NO_PASS;
        response.is_available = response.no_available_reason == Recorder.AUDIO_CHECK_PASS;
        response.msg = MESSAGES[response.no_available_reason];
        response.is_end = true;
        WavWriter writer = new WavWriter(recordPath, 1, engine.sr, AudioFormat.ENCODING_PCM_16BIT);
        if (first >= 0)
            writer.writeShorts(data, first * frame, (last - first + 1) * frame);
        writer.finish();
        return response;
    }

    private static AudioInfoResponse notLoaded() {
        AudioInfoResponse response = new AudioInfoResponse();
        response.is_end = true;
        response.msg = "model not loaded";
        return response;
    }

    /** The energy in dB of each whole frame of data[0..len). */
    private static double[] energies(short[] data, int len, int frame) {
        double[] energies = new double[Math.max(len, 0) / frame];
        for (int f = 0; f < energies.length; f++) {
            double sum = 0;
            for (int i = f * frame; i < (f + 1) * frame; i++)
                sum += (double) data[i] * data[i];
            energies[f] = 10 * Math.log10(sum / frame + 1);
        }
        return energies;
    }

    /** The mean energy of the quietest tenth of the frames, at least one. */
    private static double noiseFloor(double[] energies) {
        double[] sorted = energies.clone();
        Arrays.sort(sorted);
        return mean(sorted, Math.max(1, sorted.length / 10));
    }

    private static double mean(double[] values, int n) {
        double sum = 0;
        n = Math.min(n, values.length);
        for (int i = 0; i < n; i++)
            sum += values[i];
        return n == 0 ? 0 : sum / n;
    }
}
