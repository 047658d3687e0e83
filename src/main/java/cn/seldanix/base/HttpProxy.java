package cn.seldanix.base;

import android.util.Log;

import cn.seldanix.process_utils.EncryptUtils;
import cn.seldanix.process_utils.HttpCommunication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpProxy {

	private final static String LOCAL_IP_ADDRESS = "127.0.0.1";
	private final static int LOCAL_PORT = 39820;

	private final static String TAG = "HttpProxy";
	private ServerSocket localServer = null;
	private Socket localSocket = null;

	private String remoteHost;
	private int remotePort = -1;
	private int mPort = -1;
	private String processingRemoteHost;
	private int processingRemotePort;
	private String mHttpUserHeader;
	private String mUsingHttpHeader;

	    private static String header_map_url = "http://media.example/homepage/header_map.json";
		public  HttpProxy() {
			init(LOCAL_PORT);
		}

	public  HttpProxy(int localport) {
		init(localport);
	}

	boolean isM3u8 = false;

	private boolean dumpTs = false;
	
	private String default_http_header_json_str = "{\"live.cc.52ytv.cn\":[{\"name\":\"User-Agent\",\"value\":\"cnr-player 1.0.0\"}]}";
	private int mTimeout = 5000;
	
	Object mLock = new Object();

	private void init(int localport) {
		mPort = localport;
		try {
			localServer = new ServerSocket(localport, 1,
					InetAddress.getByName(LOCAL_IP_ADDRESS));
		}catch (UnknownHostException e) {
			mPort += 1;
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			mPort += 1;
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}

	}

	@JavascriptInterface
	public String getLocalURL(String url) {

		URI originalURI = URI.create(url);

		String localUrl;
		synchronized (mLock) {
			mHttpUserHeader = null;
			remoteHost = originalURI.getHost();
			if (originalURI.getPort() != -1) {
				remotePort = originalURI.getPort();
				localUrl = url.replace(remoteHost + ":" + originalURI.getPort(),
						LOCAL_IP_ADDRESS + ":" + mPort);
			} else {
				remotePort = -1;
				localUrl = url.replace(remoteHost, LOCAL_IP_ADDRESS + ":"
						+ mPort);
			}
		}

		return localUrl;
	}
	
	@JavascriptInterface
	public String getLocalURLWithHeader(String url,String header) {

		URI originalURI = URI.create(url);

		String localUrl;
		synchronized (mLock) {
			if (header != null && !header.isEmpty() && !header.equals("null")) {
				mHttpUserHeader = header;
			}else {
				mHttpUserHeader = null;
			}
			remoteHost = originalURI.getHost();
			if (originalURI.getPort() != -1) {
				remotePort = originalURI.getPort();
				localUrl = url.replace(remoteHost + ":" + originalURI.getPort(),
						LOCAL_IP_ADDRESS + ":" + mPort);
			} else {
				remotePort = -1;
				localUrl = url.replace(remoteHost, LOCAL_IP_ADDRESS + ":"
						+ mPort);
			}
		}

		return localUrl;
	}
	
	@JavascriptInterface
	public boolean isLocalPortInUse() {
		boolean status = true;
		
		try{
			ServerSocket serverSocket = new ServerSocket(mPort);
			serverSocket.close();
			status = false;
		}catch (IOException e) {
		}
		return status;
	}
	
	@JavascriptInterface
	public void setTimeoutValue(int t) {
		mTimeout = t;
	}

	private void getHeaderMapFromServer(final String url) {
		new Thread() {
			public void run() {
				try {
					default_http_header_json_str = HttpCommunication.getFileStringFromServerNoCache(url);
					Log.i(TAG, "header map is " + default_http_header_json_str);
				} catch (Exception e) {
					Log.e(TAG, "getHeaderMapFromServer error:" + e.getMessage());
					e.printStackTrace();
				}
			}
		}.start();
	}

	private HttpRequest readRequest(Socket client) {
		HttpRequest request = null;
		InputStream is;

		String firstLine;
		try {
			is = client.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is), 8192);

			firstLine = reader.readLine();

			if (firstLine == null) {
				Log.i(TAG, "Proxy client closed connection without a request.");
				return request;
			}

			StringTokenizer st = new StringTokenizer(firstLine);

			String method = st.nextToken();
			String realUri = st.nextToken();

			String newUri = realUri.substring(1);
			Log.d(TAG, newUri);

			// joyseetv.com needs a fresh time-based key on every request
			if (processingRemoteHost != null && processingRemoteHost.contains("joyseetv.com")) {
				String key = null;
				try { key = URLEncoder.encode(EncryptUtils.encrypt(String.valueOf(System.currentTimeMillis() / 1000L)),"UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
				if (newUri.contains("key=")) {
					int idx = newUri.indexOf("key=");
					int end = newUri.indexOf('&', idx);
					newUri = newUri.substring(0,idx + 4) + key + (end < 0 ? "" : newUri.substring(end));
				}else {
					newUri = newUri + "&" + "key=" + key;
				}
				Log.i(TAG, "new url = " + newUri);
			}

			request = new BasicHttpRequest(method, newUri);

		} catch (IOException e) {
			Log.e(TAG, "Error parsing request", e);
		}

		return request;
	}

	private HttpResponse download(String url) {
		
		HttpParams my_httpParams = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(my_httpParams, mTimeout * 2); //连接超时为读取超时的两倍
		HttpConnectionParams.setSoTimeout(my_httpParams, mTimeout);

		DefaultHttpClient http = new DefaultHttpClient(my_httpParams);
		// 设置重试次数
		http.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(2,
				false));

		HttpUriRequest method;

		if (processingRemotePort == -1)
			method = new HttpGet("http://" + processingRemoteHost + "/" + url);
		else
			method = new HttpGet("http://" + processingRemoteHost + ":"
					+ processingRemotePort + "/" + url);

        String headers;
        if (mUsingHttpHeader != null)
            headers = mUsingHttpHeader;
        else
            headers = default_http_header_json_str;
        
        if (headers != null && !headers.isEmpty()) {
            JSONArray jarr = null;
            try {
                jarr = new JSONArray(headers);
            } catch (JSONException e) {
                Log.d(TAG,"headers from server");
                try {
                    JSONObject overall_header_json = new JSONObject(headers);
                    if (overall_header_json.has(processingRemoteHost))
                        jarr = new JSONArray(overall_header_json.getString(processingRemoteHost));
                } catch (JSONException e1) {
                    Log.d(TAG,"invalid headers");
                    e1.printStackTrace();
                }
            }

            if (jarr != null) {
                for (int i = 0; i < jarr.length(); i++) {
                    try {
                        JSONObject jo = jarr.getJSONObject(i);
                        method.addHeader(jo.getString("name"), jo.getString("value"));
                    } catch (JSONException e) {
                        Log.d(TAG,"invalid headers ---");
                        e.printStackTrace();
                    }
                }
            }
        }

		HttpResponse response = null;
		try {
			Log.d(TAG, "starting download");
			response = http.execute(method);
			Log.d(TAG, "downloaded");
		} catch (ClientProtocolException e) {
			Log.e(TAG, "Error downloading", e);
		} catch (IOException e) {
			Log.e(TAG, "Error downloading", e);
		}

		return response;
	}

	private void processRequest(HttpRequest request, Socket client)
			throws IllegalStateException, IOException {

		if (request == null) {
			client.close();
			return;
		}

		Log.d(TAG, "processing");

		String url = request.getRequestLine().getUri();
		HttpResponse realResponse = download(url);

		if (realResponse == null || realResponse.getEntity() == null) {
			Log.e(TAG, "error with downloading response");
			client.close();
			return;
		}

		Log.d(TAG, "downloading...");
		InputStream data = realResponse.getEntity().getContent();
		StatusLine line = realResponse.getStatusLine();
		HttpResponse response = new BasicHttpResponse(line);
		response.setHeaders(realResponse.getAllHeaders());

		Log.d(TAG, "reading headers");

		StringBuilder httpString = new StringBuilder();
		httpString.append(response.getStatusLine().toString());
		httpString.append("\n");
		for (Header h : response.getAllHeaders())
			httpString.append(h.getName()).append(": ").append(h.getValue())
					.append("\n");
		httpString.append("\n");
		Log.d(TAG, "headers done");

		try {
			if (isM3u8) {
				byte[] buff_r = new byte[1024];
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				int readBytes;
				while ((readBytes = data.read(buff_r, 0, buff_r.length)) != -1)
					outStream.write(buff_r, 0, readBytes);
				outStream.close();
				byte[] temp_buf = outStream.toByteArray();
				String content_str = new String(temp_buf);
				// pattern not match, just replace

				content_str = content_str.replaceAll("http://"
						+ processingRemoteHost + ":" + processingRemotePort, "");
				content_str = content_str
						.replaceAll("http://" + processingRemoteHost, "");

				String header_str = httpString.toString();

				Matcher m = Pattern
						.compile("Content-Length: (.*?)\n")
						.matcher(header_str);
				while (m.find()) {
					String s = m.group(1);
					Log.e(TAG,
							"content length:" + s + "string length is "
									+ content_str.length());
					header_str = header_str.replace("Content-Length: " + s + "\n",
							"Content-Length: " + content_str.getBytes().length + "\n");
				}

				Log.d(TAG, "m3u8 file writing to client");
				byte[] buffer = header_str.getBytes();
				client.getOutputStream().write(buffer, 0, buffer.length);
				byte[] buff = content_str.getBytes();
				client.getOutputStream().write(buff, 0, buff.length);

				return;
			} else {
				byte[] buffer = httpString.toString().getBytes();
				Log.d(TAG, "non-m3u8 file writing to client");
				client.getOutputStream().write(buffer, 0, buffer.length);
			}

			// Start streaming content.
			byte[] buff = new byte[1024];
			int readBytes;
			while ((readBytes = data.read(buff, 0, buff.length)) != -1)
				client.getOutputStream().write(buff, 0, readBytes);

		} catch (Exception e) {
			Log.e("", e.getMessage(), e);
		} finally {
			if (data != null)
				data.close();

			client.close();
		}

	}

	public void startProxy() throws IOException {
		new Thread() {
			public void run() {
				while (true) {
					try {
						 if(localServer ==null) {
							 if (mPort == -1)
								 mPort = LOCAL_PORT;
							 init(mPort);
							 
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							 continue;
						 }
						localSocket = localServer.accept();
						
						Log.i(TAG, "..........localSocket connected..........");

						synchronized (mLock) {
							processingRemoteHost = remoteHost;
							processingRemotePort = remotePort;
							mUsingHttpHeader = mHttpUserHeader;
						}

						HttpRequest req = readRequest(localSocket);
						processRequest(req, localSocket);
					} catch (Exception e) {
						Log.e(TAG, "remote receive error:" + e.getMessage());
						e.printStackTrace();
					}
				}

			}

		}.start();

	}
}
