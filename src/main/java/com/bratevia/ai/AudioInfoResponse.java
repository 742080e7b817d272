package com.bratevia.ai;

/**
 * Filled by the native checks; record-only mode fills just recordpath and is_available.
 */
public class AudioInfoResponse {
    public boolean is_available;
    public int no_available_reason;//no pass reason.
    public String msg;
    public float snr;
    public float average_energy;
    public float valid_audio_len_s;
    public boolean is_end;//set when the check has reached its end.
    public String recordpath;//for JUST_RECORD_NO_CHECK mode
}
