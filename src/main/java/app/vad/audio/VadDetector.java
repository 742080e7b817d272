/*
 * Makes the bundled "vad" asset folder available on disk and wraps one native Kvpt engine for
 * voice checks. The constructor copies the assets under the app's files directory and keeps that
 * directory as modelPath. initEngine then stores the session settings, creates the engine and
 * initializes it with that directory. The check and merge methods forward audio to the native
 * engine with its handle, and the three session-based checks also pass sessionName, so initEngine
 * must run before any of them.
 */
package app.vad.audio;

import android.content.Context;
import android.util.Log;

import com.bratevia.ai.AudioInfoResponse;
import com.bratevia.ai.Kvpt;
import com.bratevia.ai.Recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class VadDetector {
    /**
     * Stays null until initEngine runs, and each later method dereferences it.
     */
    public Kvpt engine = null;

    public String modelPath;
    public String modelName;
    public int sampleRate;
    public String sessionName;
    public int mode;

    public Context context;

    public VadDetector(Context context){
        this.context = context;

        //资源路径
        String path = this.context.getFilesDir().getAbsolutePath();
        Log.i("DetectService", "files path:" + path);

        String dirStr = path + "/vad";
        // Runs on every construction, so the on-disk copy is rewritten from the assets each time.
        copyAssets(this.context, "vad", dirStr);

        modelPath = dirStr;
    }

    // Copies an asset file, or an asset folder recursively, to the given path.
    public static void copyAssets(Context context, String assetDir, String destinationDirPath) {
        try {
            String[] files = context.getAssets().list(assetDir);
            // An asset path that lists no entries is copied as a file. One that lists entries is
            // made as a folder and each entry is recursed into: "vad" holding "m.bin" gives the
            // folder dirStr and the file dirStr/m.bin.
            if (files.length <= 0) {
                File f = new File(destinationDirPath);
                // Both streams are closed even when the copy fails.
                try (InputStream inStream = context.getAssets().open(assetDir);
                     FileOutputStream outStream = new FileOutputStream(f)) {
                    byte[] buff = new byte[1024];
                    int len;
                    while ((len = inStream.read(buff)) != -1) {
                        outStream.write(buff, 0, len);
                    }
                    outStream.flush();
                }
            } else {
                File file = new File(destinationDirPath);
                file.mkdirs();
                for (String fileName : files) {
                    copyAssets(context, assetDir + "/" + fileName, destinationDirPath + "/" + fileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //must call.
    public int initEngine(String sessionName, String modelName, int sampleRate, int mode){
        this.sessionName = sessionName;
        this.modelName = modelName;
        this.sampleRate = sampleRate;
        this.mode = mode;
        engine = new Kvpt();
        // In this mode the engine object is still created, but native Init is skipped and 0 is
        // returned.
        if(mode==Recorder.JUST_RECORD_NO_CHECK_MODE)//just record ,do not check audio.
            return 0;
        return engine.Init(engine.handle, modelName, modelPath, mode, sampleRate);
    }

    public int releaseEngine(){
        return engine.Release(engine.handle);
    }

    public AudioInfoResponse checkOffline(short[] data, int len){
        return engine.Offine_Check_Audio(engine.handle, sessionName, data, len);
    }

    public AudioInfoResponse checkOnlineWithEndPoint(short[] data,int len){
        return engine.Online_Check_Audio_With_EndPoint(engine.handle, sessionName, data, len);
    }

    public AudioInfoResponse checkOnlineNoEndPoint(short[] data, int len, boolean needend){
        return engine.Online_Check_Audio_No_EndPoint(engine.handle, sessionName, data, len, needend);
    }

    public AudioInfoResponse checkEnvEnergy(short[] data, int len){
        return engine.Online_Check_Audio_Env_Energy(engine.handle, data, len);
    }

    public void mergeWavs(String[] paths, String mergePath){
        engine.wavMerge(paths,mergePath);
    }
}
