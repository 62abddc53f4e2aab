/*
 * Runs one HTTP GET or POST on a worker thread and reports each outcome through JavaUtilEvent
 * pushes: the response code, the received body plus a finish event, or an error title and message.
 * The singleton's connect() cancels the previous request and builds an HttpThread. It then either
 * runs that thread inline or starts it from a helper thread. After the request ends, the helper
 * starts a loop that polls JavaUtilEvent.event_proc and RMCManager.check_connect_result. The
 * helper compares the shared http_thread_ field with its own captured thread to notice a cancel()
 * or a newer connect().
 */
package jp.jalletia.rmc;

import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class JavaUtilHttp {
	final static String TAG=JavaUtilHttp.class.getSimpleName();
	/**
	 * One instance carries one request. A null post_data selects GET, and anything else selects
	 * POST with that data as the body.
	 */
	static class HttpThread extends Thread {
		private final String url_;
		private HttpURLConnection http_con_;
		private final byte[] post_data_;

	    private final int CONNECT_TIME_OUT_MS;
	    private final int READ_TIME_OUT_MS;
	    
		public HttpThread(String url,byte[] post_data,int timeout_sec){
			// The one timeout_sec value serves as both the connect and the read timeout, so 5
			// gives 5000 ms for each.
			CONNECT_TIME_OUT_MS = timeout_sec*1000;
			READ_TIME_OUT_MS = CONNECT_TIME_OUT_MS;
			url_=url;
			http_con_=null;
			if(post_data!=null){
				// The body is copied here, so changes the caller makes to its array later do not
				// alter what is sent.
				post_data_=new byte[post_data.length];
				System.arraycopy(post_data, 0, post_data_, 0, post_data_.length);
			}else{
				post_data_=null;
			}
		}
	    /**
	     * The field is read into a local because run() sets it to null in its finally block.
	     * disconnect() closes the connection run() is using, and join then waits at most 100 ms
	     * for run() to finish.
	     */
	    public synchronized void cancel(){
	    	HttpURLConnection http_con=http_con_;
	    	if(http_con!=null){
	    		http_con.disconnect();
	    		try {
	    			join(100);
	    		} catch (InterruptedException e) {
	    		}
	    		http_con_=null;
	    	}
	    }
		public void run() {
		    OutputStream stream_out=null;
			InputStream stream_in=null;
			ByteArrayOutputStream byte_array_out;
			try {
				http_con_=null;
		    	URL url=new URL(url_);
			    http_con_ = (HttpURLConnection)url.openConnection();
			    http_con_.setConnectTimeout(CONNECT_TIME_OUT_MS);
			    http_con_.setReadTimeout(READ_TIME_OUT_MS);
			    
			    JavaUtil.trace(TAG,"URL:"+url_);
			    
			    if(post_data_==null){
			    	JavaUtil.trace(TAG,"Request Method:GET");
			    	http_con_.setRequestMethod("GET");
			    	http_con_.setDoOutput(false);
			    	http_con_.setDoInput(true);
			    }else{
			    	JavaUtil.trace(TAG,"Request Method:POST");
			    	http_con_.setRequestMethod("POST");
			    	// The length is the raw byte count of the copied body, so a 10-byte array
			    	// sends "10".
			    	http_con_.setRequestProperty("Content-Length", Integer.toString(post_data_.length));
			    	http_con_.setRequestProperty("content-type",  "application/octet-stream");
				    http_con_.setDoOutput(true);
				    http_con_.setDoInput(true);
			    	stream_out = http_con_.getOutputStream();
			    	//OutputStreamにPOST送信するデータを書き込みます。
			    	stream_out.write(post_data_);
			    	// 送信
			    	stream_out.flush();
			    	// ストリームを破棄
			    	stream_out.close();
			    }
			    // 接続
			    http_con_.connect();
				// 接続結果とBodyの取得
			    int response_code=http_con_.getResponseCode();
				int content_length=http_con_.getContentLength();
				// The code is pushed before the status check, so listeners receive it on both the
				// success path and the error path.
				JavaUtilEvent.pushHttpResponce( response_code );
				JavaUtil.trace(TAG,"Responce Code:"+response_code);
				JavaUtil.trace(TAG,"Content Encoding:"+http_con_.getContentEncoding());
				JavaUtil.trace(TAG,"Content Type:"+http_con_.getContentType());
				
				JavaUtil.trace(TAG,"Content Length:"+content_length);
				// Any status other than 200, including other 2xx codes, is reported as an error
				// and the body is not read.
				if(response_code!=HttpURLConnection.HTTP_OK){
					String title=String.format("%d",response_code);
					String msg=String.format("通信エラーが発生しました。\n(responce code:%d, length=%d)", 
							response_code,
							content_length );
					JavaUtilEvent.pushHttpError( title, msg);
				}else{
					byte_array_out = new ByteArrayOutputStream();
					// InputStreamからレスポンスデータを取得します。
					stream_in=http_con_.getInputStream();
					int count;
					int total_count=0;
					byte readByte[] = new byte[1024*4];
					// Reads in 4 KB chunks until read() returns -1, counting bytes so the total
					// can be checked against Content-Length below.
					while(true){
						count = stream_in.read(readByte,0,readByte.length);
						if(count==-1){
							break;
						}
						byte_array_out.write(readByte,0,count);
						total_count+=count;
					}
					// A positive Content-Length must match the bytes read: a header of 5000 with
					// 4096 bytes read pushes a "DataSize" error. A value of -1 (unknown) or 0
					// passes on whatever was read.
					if(content_length>0){
						byte[] rcv_data=byte_array_out.toByteArray();
						JavaUtil.trace(TAG,"Receive data:"+rcv_data);
						if(total_count==content_length ){
							JavaUtilEvent.pushHttpReceiveData( byte_array_out.toByteArray() );
							JavaUtilEvent.pushHttpFinish();
						}else{
							String title="DataSize";
							String msg="通信エラーが発生しました。";
							JavaUtilEvent.pushHttpError( title,msg);
						}
					}else{
						JavaUtilEvent.pushHttpReceiveData( byte_array_out.toByteArray() );
						JavaUtilEvent.pushHttpFinish();
					}
				}
			} catch( UnknownHostException e ){
				e.printStackTrace();
				// Splits the unresolved-host case by current network state, so the two error
				// titles tell a dropped network apart from a bad host.
				if(JavaUtil.isNetworkActive()==JavaUtil.NETWORK_STATUS_DISCONNECT){//現在ネットワーク未接続
					String title="UnknownHost-NotNetWorkActive";
					String msg="通信エラーが発生しました。";
					JavaUtilEvent.pushHttpError( title, msg);
				}else{
					String title="UnknownHost";
					String msg="通信エラーが発生しました。";
					JavaUtilEvent.pushHttpError( title, msg);
				}
			} catch( SocketTimeoutException e ){
				e.printStackTrace();
				String title="Timeout";
				String msg="タイムアウトしました。";
				JavaUtilEvent.pushHttpError( title, msg);
			} catch( Exception e ){
				e.printStackTrace();
				String title="etc.";
				String msg="通信エラーが発生しました。";
				JavaUtilEvent.pushHttpError( title, msg);
			}finally{
				// Clearing the field lets a later cancel() on this thread find nothing to
				// disconnect.
				if(http_con_!=null){
					http_con_.disconnect();
					http_con_=null;
				}
				if( stream_out!=null ){
					try{
						stream_out.close();
					}catch(Exception e){
						
					}
				}
				if(stream_in!=null){
					try{
						stream_in.close();
					}catch(Exception e){
						
					}
				}
			}
			JavaUtil.trace(TAG,"thread_end");
		}
	}

	private static JavaUtilHttp instance_=new JavaUtilHttp();
	public static JavaUtilHttp getInstance(){
		return instance_;
	}
	private int retry_count=0;
	private final int RETRY_MAX=3;
	/**
	 * Volatile because the helper thread reads this field while connect() and cancel() write it
	 * from the caller's thread.
	 */
	volatile HttpThread http_thread_;
	Thread async_thread_;

	private JavaUtilHttp(){
	}
	public void connect( String url,byte[] post_data,int timeout_sec,boolean sync ){
		// Disconnects any earlier request before the new thread replaces it.
		cancel();
		http_thread_ = new HttpThread(url,post_data,timeout_sec);
		final HttpThread http_thread=http_thread_;
		retry_count=0;
		// With sync true, the request runs on the caller's thread and blocks until done, and no
		// polling loop is started.
		if(sync==false){
			new Thread(new Runnable(){
				public void run()
				{
					// A cancel() or a new connect() made before this helper runs replaces
					// http_thread_, and this request is then not started.
					if(http_thread_ != http_thread){
						return;
					}
					http_thread.start();
					try {
						http_thread.join();

						// A cancel() or a new connect() made while the request ran replaces
						// http_thread_, and polling is then skipped.
						if(http_thread_ != http_thread){
							return;
						}
						// Each pass dispatches queued events and then asks for the native connect
						// result. The loop ends once that result is greater than 0.
						async_thread_=new Thread(new Runnable() {
							public static final int FPS = 10; //イベント更新の頻度(fps)
							public static final int FPS_MS = 1000/FPS;//イベント更新の頻度(ms)
							boolean active_=true;
							@Override
							public void run() {
								while( active_ ){
									long ms_tmp=SystemClock.elapsedRealtime();
									//イベント通知処理
									JavaUtilEvent.event_proc();
									//連携処理
									RMCResultObject ret_obj=new RMCResultObject( 0,"" );
									int ret=RMCManager.getInstance().check_connect_result( ret_obj );
									if(ret>0){
										JavaUtil.trace(TAG,"AsyncConnectEnd res:"+ret_obj.getResult()+" msg:"+ret_obj.getMessage());
										active_=false;
										break;
									}
									
									// Sleeps in 10 ms steps until 100 ms have passed since the
									// pass began, giving about ten passes per second.
									while( active_==true && SystemClock.elapsedRealtime()-ms_tmp<FPS_MS ){
										//FPS_MSミリ秒が経過するまでループ
										try{
											Thread.sleep(FPS);
										}catch( Exception e ){
											
										}
									}
								}
							}
						});
						async_thread_.start();
						async_thread_=null;
					} catch (Exception e) {
						e.printStackTrace();
					}
					JavaUtil.trace(TAG,"http_thread_ end");
				}
			}).start();
		}else{
			http_thread.run();
		}
	}
	/**
	 * Clearing http_thread_ makes a helper that has not yet started its request skip it. A helper
	 * whose request has already finished then skips the polling loop.
	 */
	public void cancel(){
		if(http_thread_!=null){
			http_thread_.cancel();
			http_thread_=null;
		}
		if(async_thread_!=null){
			async_thread_=null;
		}
	}

}
