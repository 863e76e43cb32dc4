/*
 * Sends a string as one UDP datagram on a background AsyncTask through the shared static
 * RaceActivity.socket. Each send call builds a new task and returns at once, with no result
 * reported back; errors only print a stack trace.
 */
package cars;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDP_Client {
	
	/**
	 * Holds only the most recently started task; each send overwrites it.
	 */
	private AsyncTask<Void, Void, Void> async_client;
	@SuppressLint("NewApi")
	public void send(final String body,final String ip,final String port) {
		
		async_client = new AsyncTask<Void, Void, Void>() {
		 
		        @Override
		        protected Void doInBackground(Void... params) { // This runs on a different thread
		            DatagramSocket ds = null;
		            
		         try {
		              // With no shared socket, the message is silently dropped.
		              if (RaceActivity.socket != null){
		            	  DatagramPacket dp;
		            	  // A bad host name or non-numeric port throws here and ends in the catch
		            	  // block.
		            	  dp = new DatagramPacket(body.getBytes(), body.getBytes().length, InetAddress.getByName(ip), Integer.valueOf(port));
		            	  RaceActivity.socket.send(dp);  
		            	}

		            
		         } catch (Exception e) {
		        	 e.printStackTrace();
		         } finally {
		              if (ds != null) {
		                 ds.close();
		              }
		         }
		           return null;
		          
		        }
		 
		        @Override
		        protected void onPostExecute(Void result) {
		            super.onPostExecute(result);
		 
		            
		        }
		 
		    };
		 
		    // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets
		    // sends overlap.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		       // honeycomb
		       {
		        async_client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{} );
		     } else {
		        // pre-honeycomb
		     	   
		        async_client.execute(new Void[]{} ); 
		     }
		

		
		          
		         
	}
	
}
