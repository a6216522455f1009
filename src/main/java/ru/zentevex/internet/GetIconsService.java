package ru.zentevex.internet;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class GetIconsService extends IntentService {
	public GetIconsService() {
		super("GetIconsService");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
	}
	
	/**
	 * Downloads one icon from the "src" extra to the absolute path in the "dir" extra. An existing
	 * file is kept, so each icon is fetched only once. Errors are printed, the partly written file
	 * is removed so that a later request fetches it again, and the request is dropped.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String dir = intent.getStringExtra("dir");
		File file = new File(dir);
        int count;
        InputStream input = null;
        OutputStream output = null;
        try {
        	if (!file.exists()){
        		URL url = new URL(intent.getStringExtra("src"));
        		URLConnection conection = url.openConnection();
		        conection.connect();        
		        input = new BufferedInputStream(url.openStream(), 8192);        
		        output = new FileOutputStream(dir);

		        // Copies in 256-byte chunks until read returns -1 at the end of the stream.
		        byte data[] = new byte[256];		
		        while ((count = input.read(data)) != -1) {
		          output.write(data, 0, count);			  
		        }
		        output.flush();  
		        output.close();
		        input.close();  
        	}
	      } catch (Exception e) {
	          e.printStackTrace();
	          file.delete();
	      } finally {
	          try { if (output != null) output.close(); if (input != null) input.close(); } catch (Exception e) {}
	      }
		
	}

}
