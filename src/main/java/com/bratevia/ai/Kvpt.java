/*
 * Binds the native voice-check library to Java. Loading happens once, in the static block, when
 * the class is first initialized; a load failure is only logged, so it shows up only when a native
 * method is called. Each instance asks the library for a handle in its constructor and passes it
 * back explicitly to every per-session call, while wavMerge takes no handle.
 */
package com.bratevia.ai;

import android.util.Log;

public class Kvpt {
	public long handle;
	public final native long createNativeObject();
	public native int Init(long handle, String model_name, 
	                    String model_dir, int mode, int sr);
	public native int Release(long handle);
	public native AudioInfoResponse Offine_Check_Audio(
                         long handle,String record_path,short[] audio_data_array, int frame_len);
  public native AudioInfoResponse Online_Check_Audio_With_EndPoint(
                         long handle,String record_path,short[] audio_data_array, int frame_len);
  public native AudioInfoResponse Online_Check_Audio_No_EndPoint(
                         long handle,String record_path,short[] audio_data_array, int frame_len, boolean end_flag);
	public native AudioInfoResponse Online_Check_Audio_Env_Energy(
                             long handle,short[] audio_data_array, int frame_len);
	public native void wavMerge(String[] path_list,String target_path);

    static {
            try {
                // A failure here also skips loading audioinfo.
                System.loadLibrary("kvpt-JNI");
                Log.i("Kvpt","kvpt-JNI库加载成功");

                System.loadLibrary("audioinfo");
                Log.i("Kvpt","audioinfo.so库加载成功");

            } catch (Throwable e) {
                Log.e("Kvpt","load external Native library fail.");
                e.printStackTrace();
            }
    }
	public Kvpt(){
		this.handle = createNativeObject();
	}	
}
