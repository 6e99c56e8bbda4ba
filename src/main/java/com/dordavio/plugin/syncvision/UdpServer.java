/*
 * Receives H.264 video over UDP on a given port, rebuilds whole frames from the datagrams and
 * forwards each completed frame through the shared jag_websocketClient. run binds the socket,
 * drops a 22-byte prefix from each datagram and uses a 00 00 00 01 start code to tell where a new
 * frame begins. A separate decode loop takes ByteBuffers from frameQueue, forwards them the same
 * way, feeds them to the MediaCodec decoder and releases its output at the pace of the
 * presentation times. Both loops share mStopFlag, and close sets it, turns play off and closes
 * socketReceive to unblock receive.
 */
package com.dordavio.plugin.syncvision;

import android.media.MediaCodec;
import android.util.Log;

import com.dordavio.plugin.websocket.jag_websocketClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class UdpServer extends Thread  {

    private static final String TAG = "UdpServer";

    private MediaCodec decoder;
    private boolean isPlay = false;

    private byte[] header_sps;
    private byte[] header_pps;
    /**
     * Bounded to 1024 entries; decodeLoop is its only reader.
     */
    private final BlockingQueue<ByteBuffer> frameQueue = new ArrayBlockingQueue<>(1024);
    /**
     * Only close sets this, and nothing clears it, so once set neither the receive loop nor the
     * decode loop runs again on this object.
     */
    private  boolean mStopFlag = false;

    private Thread mDecodeThread;
    private Thread mQueueThread;

    private int H264_STREAM_HEIGHT = 1280;
    private int H264_STREAM_WIDTH = 720;
    private int H264_STREAM_FPS = 20;
    private int port;
    private  boolean isUsePpsAndSps = true;

    public UdpServer(int port) {
        this.port = port;
    }
    /**
     * decoder must already be configured; start is called before the thread begins so that its
     * first dequeueInputBuffer finds a running codec.
     */
    private void startDecodingThread() {
        decoder.start();
        mDecodeThread = new Thread(new decodeH264Thread());
        mDecodeThread.start();
    }
    /**
     * 解码H.264
     */
    private class decodeH264Thread implements Runnable {

        @Override
        public void run() {
            try {
                decodeLoop();
            } catch (Exception e) {
                Log.e(TAG, " decodeH264Thread ???" + e.toString());
            }

        }
        private void decodeLoop() {

            byte[] bytes = new byte[0];


            //BufferInfo是定义在解码器缓冲器的信息。BufferInfo包含了在缓冲器中的有效数据范围。
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            long startMs = System.currentTimeMillis();
            while (!mStopFlag) {
                //取出队列中的ByteBuffer
                try {
                    // Spins without sleeping until an entry appears; each peek takes the queue's
                    // lock.
                    while (peekQueue() == null) {
                    }
                    // duplicate gives a separate position, so reading the bytes out does not move
                    // the position of the queued buffer.
                    ByteBuffer playBuff = frameQueue.poll().duplicate();
                    bytes = new byte[playBuff.remaining()];
                    playBuff.get(bytes);
                } catch (Error e) {
                    Log.e(TAG, "error on decode:" + e.toString());

                    e.printStackTrace();
                }

                //dequeueInputBuffer（-1）代表需要一直等队列
                //取输入缓冲区，送入数据进行解码
                int inputIndex = decoder.dequeueInputBuffer(10000);
                // A negative index means no input buffer came free within the 10 ms timeout; the
                // bytes just taken are then dropped and the loop polls the next frame.
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                    ((Buffer) inputBuffer).clear();
                    inputBuffer.put(bytes);

                    try {
                        // Each frame is sent to the websocket before it is queued; if send throws,
                        // queueInputBuffer is skipped for that index.
                        jag_websocketClient.getInstance().send(bytes);
                        decoder.queueInputBuffer(inputIndex, 0, bytes.length, 0, 0);
                    } catch (Exception  e) {
                        e.printStackTrace();
                        Log.d(TAG, "decodeH264Thread 接收失敗");
                    }
                    // outIndex输出的状态
                    int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                    if (outIndex >= 0) {
                        //帧控制
                        long presentationTimeUs = bufferInfo.presentationTimeUs;  // 获取帧对应的PTS
                        // Example: a PTS of 3,000,000 us is 3000 ms; with 2750 ms elapsed since
                        // startMs, the loop sleeps three times (2850, 2950, 3050) before
                        // releasing.
                        while (presentationTimeUs / 1000 > System.currentTimeMillis() - startMs) {
                            try {
                                Log.d(TAG, "decodeH264Thread 啥一絲" + String.valueOf(outIndex));
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                       // A zero-size output buffer is given back without being drawn.
                       boolean doRender = (bufferInfo.size != 0);
                         decoder.releaseOutputBuffer(outIndex, doRender);
                    } else {

                        // Negative values, such as try-again or format-change codes, are only
                        // logged here.
                        Log.e(TAG, "outIndex:" + outIndex);
                    }
                }
            }
        }
    }


    /**
     * 设置是否播放
     *
     * @param play true 继续接收数据
     */
    public void setIsPlay(boolean play) {
        // While false, run keeps the socket open and discards each datagram it receives.
        isPlay = play;

    }

    /**
     * Sets the stop flags and closes the socket, which ends a receive blocked in run.
     */
    public void close() {
        setIsPlay(false);
        mStopFlag = true;
        if (socketReceive != null) {
            // Cleared before the close wakes run, so run's finally does not close it again.
            DatagramSocket socket = socketReceive;
            socketReceive = null;
            socket.close();
        } else {
            Log.d(TAG, "socketReceive NULL");
        }
    }

    /**
     * Shared by run and close; close sets it to null so both loops see the server as stopped.
     */
    DatagramSocket socketReceive;
    @Override
    public void run() {
        setIsPlay(true);
        int frame_size = 0;
        // Holds one frame as it is built up; 64 KiB (65,536 bytes) at most.
        byte[] bufferTotalFrame = new byte[1024 * 64];
        boolean first_frame = true;
        // Only its first four bytes are read, to test for the start code.
        ByteBuffer mByteBuffer =  ByteBuffer.allocate(951);
        // A datagram longer than 1024 bytes is cut to this size, so a payload is at most 1002
        // bytes.
        byte[] receiveBuffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        try {
            // Created unbound so that setReuseAddress takes effect before bind; the address is the
            // wildcard address on port.
            socketReceive = new DatagramSocket(null);
            InetSocketAddress address = new InetSocketAddress(port);
            socketReceive.setReuseAddress(true);
            socketReceive.bind(address);
            Log.d(TAG, "UDP Server Starting"+socketReceive.getLocalAddress() +" : "+ socketReceive.getLocalPort());
            while (!mStopFlag&&socketReceive!=null) {

                //socket 阻塞，等待接收数据
                socketReceive.receive(packet);
                // Packets that come while play is off, and packets shorter than 26 bytes, are
                // skipped before any payload is read from them.
                if (!isPlay || packet.getLength()<26) continue;

                // Example: a 1000-byte datagram has a 978-byte payload, but only min(978, 951) =
                // 951 bytes go into mByteBuffer.
                int payloadLength = Math.min(packet.getLength() - 22, mByteBuffer.remaining());
                mByteBuffer.put(ByteBuffer.wrap(packet.getData(),22 , payloadLength));

                // mByteBuffer holds the payload after the 22-byte prefix; a 00 00 00 01 start code
                // at its bytes 0-3 marks the first packet of a new frame.
                if (mByteBuffer.get(0) == 0 && mByteBuffer.get(1) == 0 && mByteBuffer.get(2) ==0 && mByteBuffer.get(3) == 1)
                {
                    // A frame is sent only when the next start code arrives, so the frame in
                    // progress waits for the following frame's first packet.
                    if(frame_size>0&&first_frame ==false){
                        jag_websocketClient.getInstance().send(Arrays.copyOfRange(bufferTotalFrame, 0, frame_size));
                    }
                    // The full payload is copied, not the capped length used for mByteBuffer.
                    System.arraycopy(packet.getData(), 22, bufferTotalFrame, 0, packet.getLength()-22);
                    frame_size = packet.getLength()-22;

                    first_frame=false;
                }
                else if(first_frame==false)
                {
                    // Packets without a start code are appended; before the first start code they
                    // are ignored.
                    try {
                        // If frame_size plus the payload would pass 65,536, arraycopy throws
                        // before copying anything; the partial frame is then dropped and this
                        // payload starts a new one at offset 0.
                        System.arraycopy(packet.getData(), 22, bufferTotalFrame,  frame_size, packet.getLength()-22);
                        frame_size+=packet.getLength()-22;
                    } catch (IndexOutOfBoundsException e) {
                        System.arraycopy(packet.getData(), 22, bufferTotalFrame, 0,  packet.getLength()-22);
                        frame_size=packet.getLength()-22;
                        Log.d(TAG,"IndexOutOfBoundsException:"+e.toString());
                    }
                }

                ((Buffer) mByteBuffer).clear();
                ((Buffer) mByteBuffer).rewind();

            }
        } catch (IOException e) {
            // A receive blocked when close shuts the socket throws a SocketException, an
            // IOException, so a normal stop ends here.
            e.printStackTrace();

            Log.d(TAG, "IOException  var8 : "+e.toString());
        }
        catch (Exception e ) {
            e.printStackTrace();
        }
        finally {
            // Non-null only if close has not yet taken the socket.
            if (socketReceive != null) {
                socketReceive.close();
            }
        }
        ((Buffer) mByteBuffer).clear();
        ((Buffer) mByteBuffer).rewind();
        // run always ends by calling close.
        close();
    }


    private ByteBuffer pollQueue() {
        synchronized (frameQueue) {
            return frameQueue.poll();
        }
    }

    private ByteBuffer peekQueue() {
        synchronized (frameQueue) {
            return frameQueue.peek();
        }
    }

    /**
     * add throws IllegalStateException when all 1024 slots are full; it does not block or return
     * false.
     */
    private boolean addToQueue(ByteBuffer byteBuffer) {
        synchronized (frameQueue) {
            return frameQueue.add(byteBuffer);
        }
    }



}
