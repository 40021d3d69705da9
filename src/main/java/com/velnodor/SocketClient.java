/*
 * Keeps one TCP connection to a server on its own thread, exchanging length-prefixed frames and
 * passing every received message except keyReady to the app as a broadcast. run connects,
 * identifies with the user id, starts key generation and a keep-alive timer, then loops reading
 * frames into handle. A P-256 ECDH exchange runs on helper threads: each side sends its public
 * key, derives an AES key and announces keyReady. Once both sides are ready, the content and
 * attachment of every later frame are AES/GCM encrypted. send and the keep-alive lock on this
 * object, so their writes never interleave inside a frame.
 */
package com.velnodor;

import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;

class SocketClient extends Thread {

    private Context context;
    private String ip;
    private int port;
    private String UUID;
    private Socket socket = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;
    private Timer timer;
    /**
     * Set by send and cleared by each keep-alive tick, so a tick skips its empty frame when real
     * traffic went out during the last interval.
     */
    private volatile boolean sent = false;

    //encryption
    static {
        // Puts the SpongyCastle provider first; the "SC" provider name in every crypto lookup
        // below depends on this registration.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // Gives whichever thread loads this class a StrictMode policy that permits everything,
        // including network calls such as send made on that thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }
    private KeyPair keyPair;
    private byte[] partnerKeyBytes;
    private SecretKey secretKey;
    //set and read by the key, reader and sending threads
    private volatile boolean keyPairReady = false;
    private volatile boolean partnerKeyPairReady = false;
    private volatile boolean ready = false;
    private volatile boolean partnerReady = false;
    /**
     * One fixed IV used by every encrypt and decrypt call; no IV travels with a frame, so both
     * peers need the same bytes for decryption to succeed.
     */
    private static byte[] iv = new byte[]{0x15, 0x13, 0x15, 0x13, 0x15, 0x13, 0x15, 0x13, 0x15, 0x0F, 0x15, 0x13, 0x15, 0x13, 0x15, 0x13};

    //initializes variables and connects to server
    SocketClient(String ip, int port, String userID, Context c) {
        this.UUID = userID;
        this.context = c;
        this.ip = ip;
        this.port = port;
        //set up thread
        this.setDaemon(false);
        // Starts run at once, so the connection opens in the background. Calling send before run
        // has created out fails with a NullPointerException, which send's IOException handler does
        // not catch.
        this.start();
    }

    volatile boolean running = false;
    //main thread loop
    @Override
    public void run() {
        try {
            socket = new Socket(ip, port);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // The ident frame goes out before any key exists, so it is always sent as plain text.
            send(new SocketMessage("ident", UUID, "",""));
            //the public key can only go out once the socket is there
            generateECKeys();
            timer = new Timer();
            //keep-alive: write an empty frame if nothing was sent in the last interval
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(!sent){
                        try{
                            synchronized (SocketClient.this) {
                                // A lone zero length is the whole keep-alive frame: the reader
                                // ignores any frame whose first length is not positive, without
                                // reading a second int.
                                out.writeInt(0);
                            }
                        } catch (Exception e) {
                        }
                    }
                    sent = false;
                }
            }, 0, 10000);
            running = true;
            Intent intent = new Intent("com.livemap.broadcast.server.status");
            intent.putExtra("running", true);
            context.sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
            while (running) {
                //check if incoming message
                int len = in.readInt();
                // Frame layout, mirrored from send: content length, content bytes, then attachment
                // length and attachment bytes, where 0 means there is no attachment.
                if (len > 0) {
                    byte[] bytes = new byte[len];
                    in.readFully(bytes, 0, len);
                    // Decryption depends on the same two flags that send checks, so incoming and
                    // outgoing frames switch to encryption at the same moment on this side. A
                    // failed decrypt throws IllegalStateException, which ends the loop and closes
                    // the connection.
                    if(ready && partnerReady){
                        bytes = decrypt(bytes);
                    }
                    SocketMessage input = new SocketMessage(new String(bytes, "UTF-8"));
                    int n = in.readInt();
                    if (n > 0) {
                        byte[] data = new byte[n];
                        in.readFully(data, 0, n);
                        if(ready && partnerReady){
                            data = decrypt(data);
                        }
                        input.attachment = data;
                    }
                    handle(input);
                }
            }
        } catch (Exception e) {
            // Any read failure lands here, including the peer closing the stream, and then falls
            // through to the cleanup below.
            e.printStackTrace();
        } finally {
            try {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                Intent intent = new Intent("com.livemap.broadcast.server.status");
                intent.putExtra("running", false);
                // The status broadcast comes before the closes, so it still goes out when the
                // socket never opened and in.close throws on a null stream.
                context.sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
                running = false;
                in.close();
                out.close();
                if(socket != null){
                    socket.close();
                }
                in = null;
                out = null;
                socket = null;
            } catch (Exception e) {
            }
        }
    }

    //instructions for each message type
    private void handle(SocketMessage input) {
        // end makes the loop stop after this message and answers with endEcho; the end message
        // itself is still broadcast below.
        if(input.type.equals("end")){
            running = false;
            send(new SocketMessage("endEcho", "", "", ""));
        }
        // Whichever of this branch and the key-generation thread finds both keys present starts
        // the secret derivation.
        if(input.type.equals("publicKey")){
            partnerKeyBytes = input.attachment;
            partnerKeyPairReady = true;
            if(keyPairReady){
                generateSharedSecret(partnerKeyBytes);
            }
        }
        // keyReady only sets partnerReady and is not broadcast; every other type, including end
        // and publicKey, reaches listeners together with its attachment.
        if(input.type.equals("keyReady")){
            partnerReady = true;
        } else {
            Intent intent = new Intent("com.livemap.broadcast.server.receive");
            intent.putExtra("content", input.toString());
            if (input.attachment != null){
                intent.putExtra("attachment",input.attachment);
            }
            context.sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
        }
    }

    //message send method
    synchronized void send(SocketMessage output) {
        try {
            byte[] content = output.toString().getBytes("UTF-8");
            byte[] attachment = output.attachment;
            if(ready && partnerReady){
                content = encrypt(content);
                if(attachment != null){
                    attachment = encrypt(attachment);
                }
            }
            out.writeInt(content.length);
            out.write(content);
            if (attachment != null){
                out.writeInt(attachment.length);
                out.write(attachment);
            } else {
                out.writeInt(0);
            }
            sent = true;
        } catch (IOException e) {
            //the connection is broken: close it, so that the reader ends and the service reconnects
            e.printStackTrace();
            running = false;
            try {
                socket.close();
            } catch (Exception closed) {
            }
        }
    }

    //utility method to end client
    void end(){
        // The end frame is written before running is cleared. The reader only notices the flag
        // after its current readInt returns.
        send(new SocketMessage("end", "", "", ""));
        running = false;
    }

    //generates the EC key pair asynchronously and sends the public key
    private void generateECKeys(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("secp256r1");
                    KeyPairGenerator g = KeyPairGenerator.getInstance("ECDH", "SC");
                    g.initialize(spec);
                    keyPair = g.generateKeyPair();
                    keyPairReady = true;
                    // keyPairReady is set just before this send, so a partner key handled in the
                    // meantime can already start the derivation. The encoded public key travels as
                    // the frame's attachment.
                    send(new SocketMessage("publicKey", "", "", "", keyPair.getPublic().getEncoded()));
                    if(partnerKeyPairReady){
                        generateSharedSecret(partnerKeyBytes);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private void generateSharedSecret(final byte[] publicKeyBytes){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
                    KeyFactory keyFact = KeyFactory.getInstance("ECDH", "SC");
                    PublicKey publicKey = keyFact.generatePublic(x509KeySpec);
                    KeyAgreement ka = KeyAgreement.getInstance("ECDH", "SC");
                    // ECDH combines this side's private key with the partner's X.509-encoded
                    // public key, and the resulting secret becomes the AES key used by encrypt and
                    // decrypt.
                    ka.init(keyPair.getPrivate());
                    ka.doPhase(publicKey, true);
                    secretKey = ka.generateSecret("AES");
                    // keyReady is sent while ready is still false, so it goes out unencrypted;
                    // setting ready first could encrypt it whenever partnerReady is already true.
                    send(new SocketMessage("keyReady", "", "", ""));
                    ready = true;
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private byte[] encrypt(byte[] bytes) {
        try{
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SC");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            // getOutputSize leaves room for the GCM tag, which doFinal writes after the ctLength
            // bytes produced by update.
            byte[] cipherText = new byte[cipher.getOutputSize(bytes.length)];
            int ctLength = cipher.update(bytes, 0, bytes.length, cipherText, 0);
            cipher.doFinal(cipherText, ctLength);
            return cipherText;
        } catch (Exception e){
            // The failure is wrapped as unchecked, so an error inside send escapes its IOException
            // handler and reaches the caller.
            throw new IllegalStateException(e);
        }
    }

    private byte[] decrypt(byte[] bytes){
        try{
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SC");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // doFinal checks the GCM tag, so a tag mismatch or a wrong key fails there and
            // surfaces as IllegalStateException.
            byte[] plainText = new byte[cipher.getOutputSize(bytes.length)];
            int ptLength = cipher.update(bytes, 0, bytes.length, plainText, 0);
            cipher.doFinal(plainText, ptLength);
            return plainText;
        } catch (Exception e){
            throw new IllegalStateException(e);
        }
    }
}
