package app.vad.audio;

import android.media.AudioFormat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a 44-byte PCM WAV header with zero sizes and then appends samples. finish() patches both
 * size fields in place, so it must run or the sizes stay zero.
 */
public class WavWriter {
    public String filePath;
    public DataOutputStream output;
    public int dataLength;

    public WavWriter(String path,int channels,int samplerate,int encode){
        this.filePath = path;
        File file = new File(path);
        try{
            file.createNewFile();
            output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

            //write RIFF header
            ByteBuffer riffbytebuf = ByteBuffer.allocate(4+4+4);
            riffbytebuf.order(ByteOrder.LITTLE_ENDIAN);
            riffbytebuf.putInt(0x46464952);//'RIFF'
            riffbytebuf.putInt(0);//will be writed after call finish()
            riffbytebuf.putInt(0x45564157);//'WAVE'
            output.write(riffbytebuf.array());

            ByteBuffer fmtBuf = ByteBuffer.allocate(4+4+16);
            fmtBuf.order(ByteOrder.LITTLE_ENDIAN);
            fmtBuf.putInt(0x20746d66);//'fmt '
            fmtBuf.putInt(16);//fmt data length,if audio format is PCM,is 16.
            fmtBuf.putShort((short) 1);// AudioFormat,1 is PCM
            fmtBuf.putShort((short)channels);//num of Channels
            fmtBuf.putInt(samplerate);//Sample Rate
            // Example: 16 kHz mono 16-bit gives a byte rate of 32000 and a block align of 2. Any
            // encoding other than ENCODING_PCM_16BIT is written as 8-bit.
            fmtBuf.putInt(samplerate * channels * ((encode == AudioFormat.ENCODING_PCM_16BIT) ? 2 : 1));//byte rate
            fmtBuf.putShort((short) (channels * ((encode == AudioFormat.ENCODING_PCM_16BIT) ? 2 : 1)));//block align
            //sample bit
            fmtBuf.putShort((short)((encode == AudioFormat.ENCODING_PCM_16BIT) ? 16 : 8));//mBitsPerSample
            output.write(fmtBuf.array());

            ByteBuffer dataBuf = ByteBuffer.allocate(4+4);
            // No byte order is set on this buffer, so it is big-endian and the tag bytes come out
            // in reading order. The zero size is patched later anyway.
            dataBuf.putInt(0x64617461);//'data'
            dataBuf.putInt(0);//will be writed after call finish()
            output.write(dataBuf.array());

            // 12 bytes for RIFF, plus 24 for fmt, plus 8 for the data header, gives 44. dataLength
            // counts the whole file, header included.
            dataLength = 8 + 36;

        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public  boolean writeShorts(final short[] data, int offset, int length){
        // Each sample becomes two little-endian bytes; offset + length must stay within data.
        final byte[] bData = new byte[length*2];
        for(int i=0;i<length;i++){
            byte[] by = shortToLittleEndian(data[offset+i]);
            bData[i*2] = by[0];
            bData[i*2+1] = by[1];
        }
        return writeBytes(bData,bData.length);
    }

    public boolean writeBytes(byte[] data, int len){
        // Returns false when the constructor never opened the stream.
        if(output==null)
            return false;
        try {
            output.write(data, 0, len);
            dataLength += len;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void finish(){
        // Nothing was opened when the constructor failed, so there is nothing to complete.
        if(output==null)
            return;
        try{
            // Closing first flushes the buffered stream, so the file is complete before
            // RandomAccessFile rewrites the header.
            output.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        RandomAccessFile ra = null;
        try{
            ra = new RandomAccessFile(filePath,"rw");
            // Example: one second of 16 kHz mono 16-bit audio is 32000 bytes, so dataLength is
            // 32044, the RIFF size 32036 and the data size 32000.
            ra.seek(4);
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(dataLength -8);//RIFF chunk size is the file length minus the 8 bytes of 'RIFF' and the size field
            byte[] bytes = buf.array();
            ra.write(bytes);

            buf.rewind();
            buf.putInt(dataLength -44);//data chunk size is the file length minus the 44-byte header
            // Offset 40 is the data size field: 12 + 24 + 4 bytes for the 'data' tag.
            ra.seek(40);
            ra.write(buf.array());

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(ra!=null){
                try{
                    ra.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    public final byte[] shortToLittleEndian(short s){
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(s).array();
    }
}
