/*
 * Records 16 kHz mono 16-bit microphone audio on a background thread, saves it as a WAV file and,
 * depending on the mode, runs it through the shared native voice checker. init must be called
 * first, since it sets the static context and VadDetector used by every run. startRecord maps the
 * caller's file key and mode to a check mode. It then loops reading audio and passes each block to
 * an OnDataListener, the WAV writer and the engine, until stopRecord, an engine end signal or a
 * newer start ends the loop. The result is reported through OnFinishListener and the recorder is
 * released in a finally block.
 */
package com.bratevia.ai;

import app.vad.audio.VadDetector;
import app.vad.audio.WavWriter;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public class Recorder {
    public static final String TAG = "Recorder";

    /**
     * Check modes handed to VadDetector.initEngine and on to the native engine;
     * JUST_RECORD_NO_CHECK_MODE stops before native Init.
     */
    public static final int OFFLINE_AUDIO_CHECK_MODE = 1;
    public static final int ONLINE_DETECT_WITH_ENDPOINT_MODE = 2;
    public static final int ONLINE_DETECT_NO_ENDPOINT = 3;
    public static final int ONLINE_ENV_CHECK_MODE = 0;
    public static final int JUST_RECORD_NO_CHECK_MODE = 4;

    public static final int AUDIO_CHECK_PASS = 0;
    public static final int SNR_NO_PASS = 1;
    public static final int AVERAGE_ENERGE_NO_PASS = 2;
    public static final int AUDIO_LENGTH_NO_PASS = 3;

    /**
     * File keys matched by recordModeAnalyse; STRING_ENV picks the environment check whatever the
     * caller's mode.
     */
    public static final String STRING_RD = "rd";
    public static final String STRING_TD = "td";
    public static final String STRING_TI = "ti";
    public static final String STRING_ENV = "env";//判断环境

    /**
     * Type values given as the first argument of OnFinishListener.onFinish, telling voice results
     * apart from environment results.
     */
    public static final String RECORDER_VAD = "001";
    public static final String RECORDER_ENV = "002";

    //设置语音识别系统所使用的模式
    public static final int WITH_ENDPOINT = 0;// 单次word发起，带有VAD检测
    public static final int ORDINARY_MODE = 1;// 单次word发起，不做VAD检测
    public static final int CLOSE_VAD = 2;    //连续word发起，不做VAD检查

    public static Context mContext;
    public static VadDetector detect;
    public static final int sampleRate = 16000;

	/**
	 * 16000 × 60 × 5 = 4,800,000 samples, which is the length of the buffer allocated for each
	 * run.
	 */
	public static final int WAV_MAX_LENGTH = sampleRate * 60 * 5; // 5 minutes
	/**
	 * Minimum buffer size the platform reports for this format; it sets the AudioRecord buffer and
	 * also how many samples each read asks for.
	 */
	public static final int BUFFER_SIZE =
          AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	/**
	 * The temporary file index wraps from 29 back to 0, so temporary recordings reuse at most 30
	 * names and older ones are overwritten.
	 */
	public static final int MAX_RECORD_FILE_NUM = 30;

    public AudioRecord audioRecord = null;
    public AudioInfoResponse audioinforesponse = new AudioInfoResponse();
    /**
     * Written by stopRecord and by the loop itself, and read by the recording thread on each pass.
     */
    public volatile boolean isRecording = true;
    /**
     * Marks the current run. A recording loop whose thread is no longer this one stops, which is
     * how a new start ends the old run.
     */
    public volatile Thread recordThread = null;
    public int counter = 0;
    public OnFinishListener finishlistener;

    /**
     * Must run before startRecord or wavMerge; the VadDetector constructor copies the model assets
     * to disk on the calling thread.
     */
    public static void init(Context context) {
        mContext = context;
        detect = new VadDetector(mContext);
    }

    /**
     * ("ti", ORDINARY_MODE) gives ONLINE_DETECT_NO_ENDPOINT, ("rd", WITH_ENDPOINT) gives
     * ONLINE_DETECT_WITH_ENDPOINT_MODE, and any key with CLOSE_VAD gives
     * JUST_RECORD_NO_CHECK_MODE. An unknown key, or rd, td or ti with any other mode, keeps
     * OFFLINE_AUDIO_CHECK_MODE. A null filename throws in the switch and is caught, which also
     * gives the default.
     */
    private int recordModeAnalyse(String filename, int mode) {
        // mode: 0 单次word发起，带有VAD检测
        // mode: 1 单次word发起，不做VAD检测
        // mode: 2 连续word发起，不做VAD检查
        int recordMode = OFFLINE_AUDIO_CHECK_MODE;
        try {
	        if (mode == CLOSE_VAD) {
		        return JUST_RECORD_NO_CHECK_MODE;
	        }
            switch (filename) {
                case STRING_RD:
                    if (mode == ORDINARY_MODE)
                        recordMode = OFFLINE_AUDIO_CHECK_MODE;
                    else if (mode == WITH_ENDPOINT)
                        recordMode = ONLINE_DETECT_WITH_ENDPOINT_MODE;
                    break;

                case STRING_TD:
                    if (mode == ORDINARY_MODE)
                        recordMode = OFFLINE_AUDIO_CHECK_MODE;
                    else if (mode == WITH_ENDPOINT)
                        recordMode = ONLINE_DETECT_WITH_ENDPOINT_MODE;
                    break;

                case STRING_TI:
                    if (mode == ORDINARY_MODE) {
	                    recordMode = ONLINE_DETECT_NO_ENDPOINT;
                    } else if (mode == WITH_ENDPOINT)
                        recordMode = ONLINE_DETECT_WITH_ENDPOINT_MODE;
                    break;

                case STRING_ENV:
                    recordMode = ONLINE_ENV_CHECK_MODE;
            }
        } catch (Exception e) {
            e.printStackTrace();//返回一个默认模式
        }
        return recordMode;
    }

    /**
     * Returns at once; all the work runs on a new thread. That thread uses this object's fields, so
     * it first waits for the thread of the call before, whose loop ends as soon as this one starts.
     */
    public void startRecord(String path, String filename, int mode, OnDataListener listener) {
        // Read before recordThread is replaced, so the new thread can wait for the old one.
        final Thread previous = recordThread;
        // Reset so that a stopRecord from an earlier run does not end this one at once.
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                WavWriter writer = null;
                int recordMode = OFFLINE_AUDIO_CHECK_MODE;
                try {
                    // Waiting here means the old run has released audioRecord in its finally block
                    // before this run creates a new one.
                    if (previous != null)
                        previous.join();
                    recordMode = recordModeAnalyse(filename, mode);

                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    String savePath  = new File(mContext.getCacheDir().getAbsolutePath(),
                                   "recorder_vad_source_" + counter + ".wav").getAbsolutePath();
                    // counter is only changed here, and the join above keeps runs from
                    // overlapping.
                    counter++;
                    if (counter >= MAX_RECORD_FILE_NUM)
                        counter = 0;

	                // A caller path is used as the save file only in just-record mode. It must end
	                // in ".wav" with at least one character before it, so "a.wav" passes and
	                // ".wav" is rejected.
	                if (recordMode == JUST_RECORD_NO_CHECK_MODE && path != null && path.length() != 0) {
		                int len = path.length();
		                if (len > 4 && path.substring(len - 4).equals(".wav"))
			                savePath = path;
		                else {
			                Log.e(TAG, "save path error: " + path);
			                throw new Exception("AudioRecord error has occured.");
		                }
	                }

                    writer = new WavWriter(savePath, 1, sampleRate, AudioFormat.ENCODING_PCM_16BIT);
                    // WavWriter reports an open failure only by leaving output null.
                    if (writer.output == null)
                        throw new Exception("save path error: " + savePath);
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        Log.e(TAG, "un init audio record");
                        throw new Exception("un init audio record");
                    }

                    audioRecord.startRecording();
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        throw new Exception("AudioRecord error has occured.");
                    }
                    String resSuffix;
                    if (mode == ORDINARY_MODE) {
                        resSuffix = "_ordinary_mode.wav";
                    } else {
                        resSuffix = "_endpoint_mode.wav";
                    }
                    // For key "rd" in WITH_ENDPOINT mode this is <cache>/rd_endpoint_mode.wav, and
                    // it reaches the engine as the session name.
                    String resFile = mContext.getCacheDir().getAbsolutePath() + "/" + filename + resSuffix;
                    if (path != null && path.length() != 0) {
                        // A non-empty path shorter than four characters makes substring throw,
                        // which ends the run through the catch below.
                        if (path.substring(path.length() - 4).equals(".wav"))
                            resFile = path;
                        else {
                            Log.e(TAG, "save path error: " + path);
                            throw new Exception("AudioRecord error has occured.");
                        }
                    }
                    int indexBuf = 0;
                    short[] dataArray = new short[WAV_MAX_LENGTH];
                    // The same array is handed to OnDataListener on every read, so a listener that
                    // keeps the data must copy it before returning.
                    short[] myBuffer = new short[BUFFER_SIZE];

                    if( recordMode == JUST_RECORD_NO_CHECK_MODE)
                    {
                    	// In this mode the engine object is created but never initialized or
                    	// released.
                    	detect.initEngine(resFile, filename, sampleRate, recordMode);
                    	while(isRecording && recordThread == Thread.currentThread())
	                    {
		                    int read = audioRecord.read(dataArray, 0, BUFFER_SIZE);
		                    if(read>0)
		                    {
			                    System.arraycopy(dataArray,0, myBuffer,0, read);
			                    if(listener!=null)
			                    	listener.onData(myBuffer,read);
			                    writer.writeShorts(dataArray,0,read);
		                    }
	                    }
		                // The file is completed before its path is reported.
		                writer.finish();
		                // Cleared so the finally block does not finish the file a second time.
		                writer = null;
		                if(finishlistener!=null)
		                {
			                // Only these two fields are set; the others keep whatever an earlier
			                // run of this instance left in the shared response.
			                audioinforesponse.recordpath = savePath;
			                audioinforesponse.is_available = true;
			                finishlistener.onFinish(RECORDER_VAD,audioinforesponse);
		                }
	                }

                    if (recordMode == OFFLINE_AUDIO_CHECK_MODE) {
                        detect.initEngine(resFile, filename, sampleRate, recordMode);
                        while (isRecording && recordThread == Thread.currentThread()) {
                            // Offline mode appends every block at indexBuf, keeping the whole
                            // recording in dataArray for one check at the end.
                            int read = audioRecord.read(dataArray, indexBuf, BUFFER_SIZE);
                            if (read > 0) {
                                System.arraycopy(dataArray, indexBuf, myBuffer, 0, read);
                                if(listener!=null)
                                	listener.onData(myBuffer, read);
                                writer.writeShorts(dataArray, indexBuf, read);
                                indexBuf += read;
                            }

                            // Stops while at least BUFFER_SIZE slots remain, so the next read at
                            // indexBuf cannot run past the end of dataArray.
                            if (indexBuf >= WAV_MAX_LENGTH - BUFFER_SIZE) {
                                Log.e(TAG, "reach max record limit [ 5 ] minutes.");
                                isRecording = false;
                            }
                        }
                        // The full recording, indexBuf samples long, is checked once after the
                        // loop ends for any reason.
                        audioinforesponse = detect.checkOffline(dataArray, indexBuf);
                        if (finishlistener != null)
                            finishlistener.onFinish(RECORDER_VAD,audioinforesponse);
                        detect.releaseEngine();
                    }
                    if (recordMode == ONLINE_DETECT_WITH_ENDPOINT_MODE) {
                        detect.initEngine(resFile, filename, sampleRate, recordMode);
                        while (isRecording && recordThread == Thread.currentThread()) {
                            int read = audioRecord.read(dataArray, 0, BUFFER_SIZE);
                            if (read > 0) {
                                System.arraycopy(dataArray, 0, myBuffer, 0, read);
                                if(listener!=null)
                                	listener.onData(myBuffer, read);
                                writer.writeShorts(dataArray, 0, read);
                            }

                            // Called on every pass, also when read is 0 or a negative error code,
                            // which is passed on as the length.
                            audioinforesponse = detect.checkOnlineWithEndPoint(dataArray, read);
                            // Only an engine end signal reports a result here; a loop ended by
                            // stopRecord or a newer start reports nothing.
                            if (audioinforesponse.is_end) {
                                isRecording = false;
                                if (finishlistener != null)
                                    finishlistener.onFinish(RECORDER_VAD,audioinforesponse);
                            }
                        }
                        detect.releaseEngine();
                    }
                    if (recordMode == ONLINE_DETECT_NO_ENDPOINT) {
                    	int read = 0;
                    	boolean alreadyend = false;
                        detect.initEngine(resFile, filename, sampleRate, recordMode);
                        while (isRecording && recordThread == Thread.currentThread()) {
                             read = audioRecord.read(dataArray, 0, BUFFER_SIZE);
                            if (read > 0) {
                                System.arraycopy(dataArray, 0, myBuffer, 0, read);
                                if(listener!=null)
                                	listener.onData(myBuffer, read);
                                writer.writeShorts(dataArray, 0, read);
                            }
                            audioinforesponse = detect.checkOnlineNoEndPoint(dataArray, read, false);
                            // An unavailable result ends the loop and is itself the result
                            // reported below.
                            if (!audioinforesponse.is_available) {
                                isRecording = false;
                                alreadyend = true;
                            }
                        }
	                    // Otherwise the loop was stopped from outside. One more call with the end
	                    // flag set, reusing the last block and its read count, gets the closing
	                    // result.
	                    if(!alreadyend)
		                    audioinforesponse = detect.checkOnlineNoEndPoint(dataArray,read,true);
	                    // This mode reports once, however the loop ended.
	                    if(finishlistener!=null)
		                    finishlistener.onFinish(RECORDER_VAD,audioinforesponse);
                        detect.releaseEngine();
                    }

                    if(recordMode == ONLINE_ENV_CHECK_MODE)
                    {
                        detect.initEngine(resFile,STRING_RD,sampleRate,recordMode);//the environment check always uses "rd".
                        while(isRecording && recordThread == Thread.currentThread())
                        {
                            int read = audioRecord.read(dataArray,0, BUFFER_SIZE);
                            if(read>0)
                            {
                                System.arraycopy(dataArray,0,myBuffer,0, read);
                                if(listener!=null)
                                	listener.onData(myBuffer, read);
                                writer.writeShorts(dataArray, 0, read);
                            }
                            audioinforesponse = detect.checkEnvEnergy(dataArray,read);
                            // As in endpoint mode, only the end signal reports, here with type
                            // RECORDER_ENV.
                            if(audioinforesponse.is_end)
                            {
                                isRecording = false;
                                if(finishlistener!=null)
                                finishlistener.onFinish(RECORDER_ENV,audioinforesponse);
                            }
                        }
                        detect.releaseEngine();
                    }


                } catch (Exception e) {
                    // An exception from inside the recording loop, while the recorder is still
                    // recording, is only printed and no result is sent. If it came before
                    // recordModeAnalyse ran, the type is RECORDER_VAD.
                    e.printStackTrace();
                    // A run that fails before it records is still reported, as unavailable, so no
                    // caller waits for it.
                    if (finishlistener != null && (audioRecord == null
                            || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)) {
                        audioinforesponse = new AudioInfoResponse();
                        audioinforesponse.msg = e.getMessage();
                        finishlistener.onFinish(recordMode == ONLINE_ENV_CHECK_MODE ? RECORDER_ENV : RECORDER_VAD,
                                audioinforesponse);
                    }
                } finally {
                    // finish() patches the WAV sizes even when an exception ended the run. The
                    // recorder is then stopped if it was opened, released and cleared for the next start.
                    if (writer != null) writer.finish();
                    if (null != audioRecord) {
                        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                            audioRecord.stop();
                        audioRecord.release();
                        audioRecord = null;
                    }
                }
            }
        });
        recordThread.start();
    }

    /**
     * Only clears the flag and returns. The loop ends after its current read, and the run then
     * reports as its mode allows and releases the recorder.
     */
    public void stopRecord() {
        isRecording = false;
    }

	/**
	 * The field is read by the recording thread when it reports, so a change takes effect for a
	 * run already in progress.
	 */
	public void setFinishListener(OnFinishListener listener){
		this.finishlistener = listener;
	}

    /**
     * Runs on the calling thread and uses detect's engine, which is non-null only after some run
     * has called initEngine.
     */
    public  void wavMerge(String[] paths, String targetPath) {
	    detect.mergeWavs(paths, targetPath);
    }

    /**
     * Called on the recording thread, with RECORDER_VAD or RECORDER_ENV as the type.
     */
    public interface OnFinishListener {
        void onFinish(String type, AudioInfoResponse response);
    }
    /**
     * Called on the recording thread with a buffer reused across calls; only the first len samples
     * are new.
     */
    public interface OnDataListener{
        void onData(short[] data, int len);
    }

}
