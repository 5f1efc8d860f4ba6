/*
 * Makes this device a Bluetooth server that exchanges text with a connected client. getInstance
 * creates one instance, and init forces the adapter discoverable through reflection. startServer
 * then hands this object to BlueToothService and starts it. readData buffers received bytes and
 * passes each '!'-terminated message to native code, while writeData sends trimmed text.
 * getMacAddress and callCmd read the hardware address from the output of a shell command.
 */
package com.selrora.pet.buletooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.UUID;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NativeCallBacks;

public class BlueToothServer extends BlueToothConnect {
	static BlueToothServer server;
	BluetoothAdapter adapter;
	BluetoothDevice device;
	BluetoothSocket socket = null;
	final String SPP_UUID = "fa87c0d0-afac-11de-8a39-0800200c9a66";
	UUID uuid;

	public BlueToothServer() {
		uuid = UUID.fromString(SPP_UUID);
	}

	public static BluetoothServerSocket serverSocket = null;

	public void init() {
		// 1 marks a server, while BlueToothClient uses 2.
		type = 1;
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(AppActivity.getInstance(), "这手机是不是不支持蓝牙啊?",
					Toast.LENGTH_LONG).show();
		}
		try {

			
			// Both methods are looked up by name at run time. If either one is missing or the call
			// fails, the exception is printed and the adapter keeps its current scan mode.
			Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
			
			setDiscoverableTimeout.setAccessible(true);
			
			Method setScanMode = BluetoothAdapter.class.getMethod( "setScanMode",int.class,int.class );
			setScanMode.setAccessible(true);
			
			setDiscoverableTimeout.invoke(adapter, 30000);
			// Sets the scan mode to connectable and discoverable, passing 30000 both as the
			// timeout and as the duration for this mode.
			setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE,30000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getMacAddress(){
        String result = "";
        String Mac = "";
        // callCmd returns the first output line that contains "HWaddr", or null if no line does or
        // the command fails. In both null cases the method returns the error message below.
        result = callCmd("busybox ifconfig","HWaddr");
        
        if(result==null){
            return "网络出错，请检查网络";
        }
        
        if(result.length()>0 && result.contains("HWaddr")){
            // Takes the text after "HWaddr", drops its last character, then removes spaces and
            // colons. For example, "... HWaddr 0A:1B " becomes " 0A:1B" and then "0A1B".
            Mac = result.substring(result.indexOf("HWaddr")+6, result.length()-1);
            Log.i("test","Mac:"+Mac+" Mac.length: "+Mac.length());
            
            
            if(Mac.length()>1){
                Mac = Mac.replaceAll(" ", "");
                result = "";
                String macs[] = Mac.split(":");
                for(int i=0;i<macs.length;i++){
                    result+=macs[i];
                }
            }
            Log.i("test",result+" result.length: "+result.length());
            return result;
        }
        return result;
        
    }
    
    
    public String callCmd(String cmd,String filter) {
        String result = "";
        String line = "";
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(cmd);
            InputStreamReader is = new InputStreamReader(proc.getInputStream());
            BufferedReader br = new BufferedReader (is);
            
            // Earlier lines are only logged. Reaching the end of the output leaves line null, and
            // that null becomes the result.
            while ((line = br.readLine ()) != null && line.contains(filter)== false) {
                Log.i("test","line: "+line);
            }
            
            result = line;
            Log.i("test","result: "+result);
        }
        catch(Exception e) {
            e.printStackTrace();
            // A failure to start the command or to read its output also gives null.
            result = null;
        }
        finally {
            // destroy also closes the process's streams, and with them the reader
            if (proc != null) {
                proc.destroy();
            }
        }
        return result;
    }

	public void setDiscoverableTimeout(int timeout) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	}

	public void startServer() {
		try {
			System.out.println("android startServer run");
			// The service is created around this object first and then started. An exception from
			// either step is only printed.
			BlueToothService.createInstance(this);

			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			
			BlueToothService.getInstance().start();


		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Creates the instance lazily, so init runs once, on the first call.
	 */
	public static BlueToothServer getInstance() {
		if (server == null) {
			server = new BlueToothServer();
			server.init();
		}
		return server;
	}

	public void writeData(String str) {
		Log.d("BlueToothServer", "writeData run");
		str = str.trim();
		System.out.println("str.length = " + str.length());
		System.out.println(new String(str.getBytes()));
		// The string is trimmed and sent as bytes in the platform default charset. The prints
		// before it only log the length and the content.
		BlueToothService.getInstance().write(str.getBytes());
	}

	/**
	 * Keeps the text received after the last '!' for the next chunk and is only touched on the UI
	 * thread.
	 */
	public String readDataString = "";

	@Override
	public void readData(final int size, final byte[] bytes) {
		
		AppActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String dataString = new String(bytes, 0, size);
				readDataString += dataString;
				// each '!' ends a message; what follows the last one waits for the next chunk
				int end;
				// For example, the chunks "hel" and then "lo!x" send "hello" and keep "x".
				while ((end = readDataString.indexOf('!')) >= 0) {
					String message = readDataString.substring(0, end).trim();
					System.out.println(message);
					NativeCallBacks.onSendInfo(message);
					Log.d("BlueToothServer readData", readDataString.substring(0, end + 1));
					readDataString = readDataString.substring(end + 1);
				}
			}
		});
	}

}
