/*
 * Carries every exchange between the app and its server. Each public call fills a parameter map
 * from the shared AppContext (check id, logged-in user id, selected school or class). It then
 * sends the map as a query string (makeURL then http_get), a form body (http_post) or a multipart
 * upload (post_attach), and hands the reply text to a bean's parse method, checkstatus or
 * parseRtCheck. Every request uses its own client from getHttpClient, which is shut down in a
 * finally block, so no connection is shared between calls. Non-200 statuses, protocol errors and
 * I/O errors all become AppException.
 */
package com.bralelix.gztn.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.InterruptFlag;
import com.bralelix.gztn.bean.AppVer;
import com.bralelix.gztn.bean.ChildVideoItem;
import com.bralelix.gztn.bean.ClassItem;
import com.bralelix.gztn.bean.CommItem;
import com.bralelix.gztn.bean.MyCamera;
import com.bralelix.gztn.bean.PicItem;
import com.bralelix.gztn.bean.PlayLink;
import com.bralelix.gztn.bean.SchoolItem;
import com.bralelix.gztn.bean.ThemeItem;
import com.bralelix.gztn.bean.ThemeVideoItem;
import com.bralelix.gztn.bean.User;
import com.bralelix.gztn.bean.VideoItem;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.common.FileUtil;
import com.bralelix.gztn.transfer.CountingInputStream;
import com.bralelix.gztn.transfer.CustomMultipartEntity;
import com.bralelix.gztn.transfer.MyProgressListener;
import com.bralelix.gztn.transfer.ProgressListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static methods and no fields, and every method blocks until its whole request and
 * reply are done.
 */
public class ApiClient {
	
	/**
	 * Builds a new client for each request, with connect and read timeouts and a UTF-8 content
	 * charset taken from Const. The caller owns it and must shut down its connection manager when
	 * done, as every request method does in its finally block.
	 */
	private static HttpClient getHttpClient() {  
	    HttpClient httpClient = new DefaultHttpClient();  
	    //设定连接及读取的超时时间
        httpClient.getParams().setParameter("http.connection.timeout", Const.TIMEOUT_CONNECTION);
        httpClient.getParams().setParameter("http.socket.timeout", Const.TIMEOUT_SOCKET);
        httpClient.getParams().setParameter("http.protocol.content-charset", Const.UTF_8);
        return httpClient;  
	}  

	/**
	 * Sends a GET and returns the decoded reply text. Only status 200 yields a result. Any other
	 * code is thrown as AppException.http(code), a protocol error as AppException.http(ex) and any
	 * other I/O error as AppException.network(ex). The whole body is read into memory before
	 * decoding.
	 */
	private static String http_get(String url) throws AppException {
		HttpClient httpClient = null;
        String result = null;
        try {
        	HttpResponse httpResponse = null;
        	httpClient = getHttpClient();
        	HttpGet httpGet = new HttpGet(url);
        	httpResponse = httpClient.execute(httpGet);
        	StatusLine status = httpResponse.getStatusLine();
        	int code = status.getStatusCode();
  			if(code == 200 ){
        		HttpEntity httpEntity = httpResponse.getEntity();
        		byte[] body = EntityUtils.toByteArray(httpEntity);
        		// The reply is a JSON string literal, so it is unwrapped here before any bean
        		// parses it; a reply of any other shape ends in AppException.run.
        		result = decodeReply(body);
        	} else {
        		throw AppException.http(status.getStatusCode());
        	}
        } catch (ClientProtocolException ex) {           
            throw AppException.http(ex);  
        } catch (IOException ex) {  
            throw AppException.network(ex);  
        } finally {  
            //释放连接  
        	httpClient.getConnectionManager().shutdown();  
        } 
        return result;
	}
	
	/**获得网络图片*/
	public static Bitmap getNetBitmap(String url) throws AppException{
		// Fetches an image with GET and decodes it straight from the response stream, without
		// buffering the body first. Status and error handling match http_get.
		HttpClient httpClient = null;
		Bitmap bitmap = null;
		try {
        	httpClient = getHttpClient();
    		HttpGet request = new HttpGet(url);
    		HttpResponse response = httpClient.execute(request);
    		int code = response.getStatusLine().getStatusCode();  
        	if(code == 200 ) {  
                HttpEntity entity = response.getEntity();  
                InputStream instream = entity.getContent();  
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // These two options let the decoder keep a shared reference to the input and
                // release the decoded pixel memory when the system needs it, redecoding later.
                opt.inInputShareable = true;
                opt.inPurgeable = true;
                // decodeStream returns null when the bytes are not a decodable image, and that
                // null is passed on to the caller rather than raised as an error.
                bitmap = BitmapFactory.decodeStream(instream,null,opt);
                instream.close();  
        	} else {
        		throw AppException.http(code);
        	}
        } catch (ClientProtocolException ex) {           
            throw AppException.http(ex);  
        } catch (IOException ex) {  
            throw AppException.network(ex);  
        } finally {  
            //释放连接  
        	httpClient.getConnectionManager().shutdown();  
        } 
        return bitmap;  
    }  
	
  /**保存网络图片*/  
    public static void getOriginPic(Context cxt,String photo_url) throws AppException{  
    	// Streams an image into a local file named by FileUtil.getImgName for the same URL, so the
    	// stored name depends only on photo_url. Nothing is returned; success is the absence of an
    	// AppException.
    	HttpClient httpClient = null;
		try {
			httpClient = getHttpClient();
	    	HttpResponse httpResponse = null;
	    	HttpGet httpGet = new HttpGet(photo_url);
	    	httpResponse = httpClient.execute(httpGet);
	    	StatusLine status = httpResponse.getStatusLine();
	    	int code = status.getStatusCode(); 
			if(code == 200) {
				HttpEntity entity = httpResponse.getEntity();  
		        InputStream instream = entity.getContent();  
		        String photo_name = FileUtil.getImgName(photo_url);
		        FileUtil.saveImageByStream(cxt, photo_name, instream);
		        instream.close();  
			} else {
				throw AppException.http(code);
			}
		} catch (ClientProtocolException ex) {           
	        throw AppException.http(ex);  
	    } catch (IOException ex) {  
	        throw AppException.network(ex);  
	    } finally {  
	        //释放连接  
		    httpClient.getConnectionManager().shutdown();  
		} 
    }
  
  //下载文件可以查看进度--------------------------------------------------------------------------------------------------
    public static void downloadFile(String url,Handler handler,InterruptFlag ifLocker,File file) throws AppException{  
    	// Downloads url into file while reporting progress through handler. The total size is sent
    	// first as NOTIFY_FSIZE, progress is reported as CountingInputStream reads, and
    	// DOWNLOAD_FINISH is sent at the end. ifLocker is handed to the listener so the transfer
    	// can be cancelled; a cancel arrives here as an IOException whose message is
    	// ProgressListener.CANCEL_IOEXCEPTION.
    	HttpClient httpClient = null;
        CountingInputStream countingInputStream = null;
        BufferedOutputStream bos = null;
        try {
    		HttpResponse httpResponse = null;
			httpClient = getHttpClient();
			HttpGet httpGet = new HttpGet(url);
			httpResponse = httpClient.execute(httpGet);
			StatusLine status = httpResponse.getStatusLine();
			int code = status.getStatusCode(); 
			if(code == 200 ){
				HttpEntity httpEntity = httpResponse.getEntity();
				//计算输入流
				MyProgressListener lstner = new MyProgressListener(handler,-1,ifLocker);
				//先获取长度，再传输
				int content_len = (int) httpEntity.getContentLength();
				//传递长度
				Message msg = Message.obtain();
				// The formatted size goes to the handler before any byte is read, so the UI can
				// show the total at once. getContentLength gives -1 when the server sends no
				// length, and that value is formatted and used as the total unchanged.
				msg.what = MyProgressListener.NOTIFY_FSIZE;
				msg.obj = FileUtil.getFormatSize(content_len);
				handler.sendMessage(msg);
				// The total must be set before CountingInputStream starts reading, because
				// progress is measured against it.
				lstner.setTotal(content_len);
				//计算
				countingInputStream = new CountingInputStream(httpEntity.getContent(),lstner);
				// Each read takes at most Const.BUF_SIZE bytes, so this size sets how often the
				// counting stream reports.
				byte[] bytes = new byte[Const.BUF_SIZE];
				int len = 0;
				int count = 0;
				bos = new BufferedOutputStream(new FileOutputStream(file));
					// Stops at end of stream or as soon as the bytes written equal the announced
					// length. For example, with a buffer of 4096 and content_len 10000, reads of
					// 4096, 4096 and 1808 bring count to 10000 and the loop breaks without waiting
					// for the stream to end.
					while(-1 != (len = countingInputStream.read(bytes))) {
						bos.write(bytes, 0, len);  
						count += len;
						//循环检测
						if(count == content_len) {
							break;
						}
					}
					// The flush comes before the finish message, so the file holds every byte once
					// DOWNLOAD_FINISH is seen. That message is sent only on a normal completion.
					bos.flush();
					handler.sendEmptyMessage(MyProgressListener.DOWNLOAD_FINISH);
			} else {
				throw AppException.http(code);
			}
        } catch (ClientProtocolException ex) {           
            throw AppException.http(ex);  
        } catch (IOException ex) {  
        	//在进行交互时用户中断连接大致有两种情况：   
        	//1，正常中断下，用标志位表示； 
        	if(ProgressListener.CANCEL_IOEXCEPTION.equals(ex.getMessage())) {
        		// A cancel is told apart from a real failure only by the exception message, so
        		// callers get cancel_upload rather than network for a user stop.
        		throw AppException.cancel_upload(ex);
        	} else {//2，突然中断下，抛出异常
        		throw AppException.network(ex);  
        	}
        } finally {  
            //释放连接  
        	httpClient.getConnectionManager().shutdown();  
        	// Streams are closed after the client is shut down. Close errors are only printed, so
        	// they never replace an exception already being thrown from the try block.
        	try {
				if (null != countingInputStream) {
					countingInputStream.close();  
				}
				if (null != bos) {  
					bos.close();  
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}     
        }
    }  
//------------------------------------------------------------------------------------------------------------------------  
    
	private static String http_post(String url, Map<String, Object> params) throws AppException {
		// Posts params as a UTF-8 URL-encoded form and returns the decoded reply. Every value is
		// turned into a string with toString, so params must be non-null and hold no null values.
		// Status and error mapping match http_get.
		HttpClient httpClient = null;
		String result = null;
		try {
			httpClient = getHttpClient();
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			Set<Entry<String, Object>> set = params.entrySet();
			for(Iterator<Entry<String, Object>> it = set.iterator();it.hasNext();) {
				Entry<String, Object> tmp = it.next();
				// Each entry becomes one form field, in the map's iteration order.
				list.add(new BasicNameValuePair(tmp.getKey(), tmp.getValue().toString()));
			}
			HttpEntity entity = new UrlEncodedFormEntity(list, Const.UTF_8);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			StatusLine status = httpResponse.getStatusLine();
			int code = status.getStatusCode(); 
			if(code == 200 ){
				HttpEntity httpEntity = httpResponse.getEntity();
				byte[] body = EntityUtils.toByteArray(httpEntity);
				result = decodeReply(body);
			} else {
				throw AppException.http(code);
			}
		} catch (ClientProtocolException ex) {           
			throw AppException.http(ex);  
		} catch (IOException ex) {  
			throw AppException.network(ex);  
		} finally {  
			//释放连接  
			httpClient.getConnectionManager().shutdown();  
		}
		return result;
	}
  
  //上传文件，可以跟踪进度-------------------------------------------------------------------------------------------------- 
    private static String post_attach(String url,Map<String, Object> params,Map<String, File> files,Handler handler,int pos,InterruptFlag ifLocker) throws AppException{  
    	// Posts params as text parts and files as file parts in one multipart body, reporting
    	// upload progress through a listener built from handler, pos and ifLocker. As in
    	// downloadFile, an IOException carrying CANCEL_IOEXCEPTION becomes cancel_upload and any
    	// other becomes network. Either map may be null, and its parts are then left out.
    	HttpClient httpClient = null;
		String result = null;
		try {
			httpClient = getHttpClient();
			HttpPost httppost = new HttpPost(url);  
	    	MyProgressListener lstner = new MyProgressListener(handler,pos,ifLocker);
            CustomMultipartEntity multipartEntity = new CustomMultipartEntity(lstner);  
            //一般的参数  
            if (params != null) {  
                Set<Entry<String, Object>> set = params.entrySet();  
                for(Iterator<Entry<String, Object>> it = set.iterator();it.hasNext();) {  
                	Entry<String, Object> tmp = it.next();
                	try {  
                    	// If building a text part fails on its encoding, the error is printed and
                    	// only that part is skipped; the request still goes out without it.
                    	StringBody stringBody = new StringBody(tmp.getValue().toString(), Charset.forName(Const.UTF_8));  
                        //传输参数  
                        multipartEntity.addPart(tmp.getKey(), stringBody);  
                    } catch (UnsupportedEncodingException e) {  
                        e.printStackTrace();  
                    }
                }  
            }  
            //传输文件  
            if (files != null) {  
                Set<Entry<String, File>> set = files.entrySet();  
                for(Iterator<Entry<String, File>> it = set.iterator();it.hasNext();) {
                	Entry<String, File> tmp = it.next();
                	// Each file is sent under its map key; both upload callers use the single key
                	// PostFile.
                	FileBody fileBody = new FileBody(tmp.getValue());  
                    multipartEntity.addPart(tmp.getKey(), fileBody);  
                }  
            }  
            //设置总长度  
            lstner.setTotal((int)multipartEntity.getContentLength());  
            httppost.setEntity(multipartEntity);  
            // The body, and with it the progress reporting, is written during execute. The reply
            // is read only after the upload completes.
            HttpResponse httpResponse = httpClient.execute(httppost);  
            StatusLine status = httpResponse.getStatusLine();
			int code = status.getStatusCode(); 
            if(code == 200 ){
				HttpEntity httpEntity = httpResponse.getEntity();
				byte[] body = EntityUtils.toByteArray(httpEntity);
				result = decodeReply(body);
			} else {
				throw AppException.http(code);
			}              
		} catch (ClientProtocolException ex) {           
			throw AppException.http(ex);  
		} catch (IOException ex) {  
			//在进行交互时用户中断连接大致有两种情况：   
        	//1，正常中断下，用标志位表示； 
        	if(ProgressListener.CANCEL_IOEXCEPTION.equals(ex.getMessage())) {
        		throw AppException.cancel_upload(ex);
        	} else {//2，突然中断下，抛出异常
        		throw AppException.network(ex);  
        	}
		} finally {  
			//释放连接  
			httpClient.getConnectionManager().shutdown();  
		} 
        return result;  
    }  
    
      
//------------------------------------------------------------------------------------------    
    
    private static String makeURL(String p_url, Map<String, Object> params) {   
        // Appends params to p_url as a query string. Only values are URL-encoded in UTF-8, and
        // keys go in as they are. Pairs follow the map's iteration order, which for HashMap is not
        // insertion order. For example, {PageSize=10, curPage=2} turns ".../ListInfo" into
        // ".../ListInfo?PageSize=10&curPage=2" in some order.
        if (params != null) {
        	StringBuilder url = new StringBuilder(p_url);
    		url.append("?");
    		Set<Entry<String, Object>> set = params.entrySet();
    		for(Iterator<Entry<String, Object>> it = set.iterator();it.hasNext();) {
    			Entry<String, Object> tmp = it.next();
    			try {
    				// String.valueOf turns a null value into the text "null". If a value's
    				// encoding fails, that pair is silently dropped.
    				url.append(tmp.getKey()).append("=").append(URLEncoder.encode(String.valueOf(tmp.getValue()), Const.UTF_8)).append("&");
    			} catch (UnsupportedEncodingException e) {
    			}
    		}
    		//去掉最后一个&符号
    		url.deleteCharAt(url.length()-1);
    		// A null params map skips all of this and returns p_url as given.
    		p_url = url.toString();
        }
        return p_url;    
    }

    //响应是一个 JSON 字符串字面量，按 JSON 规则解出其中的文本
    private static String decodeReply(byte[] body) throws AppException {
    	// Reads the body as UTF-8 and takes the first JSON value. For example, a body that is the
    	// JSON string "{\"Success\":\"true\"}" yields the text {"Success":"true"}. A reply that is
    	// an object, number or bad JSON fails the String cast or the tokenizer, and that failure
    	// is wrapped in AppException.run.
    	try {
			String result = new String(body,Const.UTF_8);
			return (String) new JSONTokener(result).nextValue();
		} catch (Exception e) {
			throw AppException.run(e);
		}
    }
    
    /**
     * Fetches the version record with a plain GET that takes no parameters, then parses it with
     * AppVer.
     */
    public static AppVer getServerVersion() throws AppException {
		String url = "http://api.example/nopage/AppVer";
		String result = http_get(url);
    	return AppVer.parse(result);
	}
	
	/**
	 * Sends the credentials and phone serial as GET query parameters and parses the reply into a
	 * User. VerifyID is added only when verify is non-null, so a first attempt may omit it.
	 */
	public static User userLogin(AppContext cxt, String acc,String pwd,String serial,String verify) throws AppException {
		String url = "http://api.example/nopage/CheckUserAndPwdPhone";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserName", acc);
		map.put("Pwd", pwd);
		map.put("PhoneSerial", serial);
		if (null != verify) {
			map.put("VerifyID", verify);
		}
		url = makeURL(url, map);
		String result = http_get(url);
    	return User.parse(result);
	}
	
	/**
	 * All ListInfo calls send the same seven parameters: ListType picks the list, ParentID and Key
	 * narrow it, and PageSize with curPage choose the page. Each needs a logged-in user in cxt.
	 * Here ParentID and Key are empty, so the list is tied only to the user.
	 */
	public static List<SchoolItem> listSchoolOfUser(AppContext cxt,int pageIndex) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType", Const.MANAGE_SCHOOL);
		map.put("ParentID", "");
		map.put("Key", "");
		map.put("PageSize", Const.PAGE_SIZE);
		map.put("curPage", pageIndex);
		url = makeURL(url, map);
		String result = http_get(url);
    	return SchoolItem.parse(result);
	}
	
	/**
	 * ParentID is the school id currently held in the context, so a school must be selected before
	 * this call.
	 */
	public static List<ClassItem> listClassesOfSchool(AppContext cxt,int pageIndex) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType", Const.MANAGE_CLASS);
		map.put("ParentID", cxt.getSch_id());
		map.put("Key", "");
		map.put("PageSize", Const.PAGE_SIZE);
		map.put("curPage", pageIndex);
		url = makeURL(url, map);
		String result = http_get(url);
    	return ClassItem.parse(result);
	}
	
	/**
	 * ParentID is the class id currently held in the context.
	 */
	public static List<VideoItem> listVideos(AppContext cxt,int pageIndex) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType", Const.VIDEOINFO_OFCLASS);
		map.put("ParentID", cxt.getClass_id());
		map.put("Key", "");
		map.put("PageSize", Const.PAGE_SIZE);
		map.put("curPage", pageIndex);
		url = makeURL(url, map);
		String result = http_get(url);
    	return VideoItem.parse(result);
	}
	
	/**
	 * type is used both as ParentID and as an argument to ChildVideoItem.parse, so the parsed
	 * items are tagged with the same value that filtered them.
	 */
	public static List<ChildVideoItem> listChildSpaceVideos(AppContext cxt,int pageIndex,String type) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType", Const.GET_QZKJ_VIDEOS);
		map.put("ParentID", type);
		map.put("Key","");
		map.put("PageSize", Const.PAGE_SIZE);
		map.put("curPage", pageIndex);
		url = makeURL(url, map);
		String result = http_get(url);
    	return ChildVideoItem.parse(result,type);
	}
	
	/**
	 * Here Key carries the current class id rather than free text.
	 */
	public static List<ThemeVideoItem> listVideosOfTheme(AppContext cxt,int pageIndex,String themeid) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType", Const.JYGY_THEME_FILE);
		map.put("ParentID", themeid);
		map.put("Key", cxt.getClass_id());
		map.put("PageSize", Const.PAGE_SIZE);
		map.put("curPage", pageIndex);
		url = makeURL(url, map);
		String result = http_get(url);
    	return ThemeVideoItem.parse(result);
	}
	
	/**
	 * This call differs from listThemesOfClass only in its ParentID (school id here, class id
	 * there) and its Key literal ("n" here, "c" there).
	 */
	public static List<ThemeItem> listThemesOfSchool(AppContext cxt,int pageIndex) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType", Const.JYGY_THEMELIST);
		map.put("ParentID", cxt.getSch_id());
		map.put("Key", "n");
		map.put("PageSize", Const.PAGE_SIZE);
		map.put("curPage", pageIndex);
		url = makeURL(url, map);
		String result = http_get(url);
    	return ThemeItem.parse(result);
	}
	
	public static List<ThemeItem> listThemesOfClass(AppContext cxt,int pageIndex) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType",Const.JYGY_THEMELIST);
		map.put("ParentID", cxt.getClass_id());
		map.put("Key", "c");
		map.put("PageSize", Const.PAGE_SIZE);
		map.put("curPage", pageIndex);
		url = makeURL(url, map);
		String result = http_get(url);
    	return ThemeItem.parse(result);
	}
	
	/**
	 * type and id are passed through unchanged as ParentID and Key.
	 */
	public static List<CommItem> listCommList(AppContext cxt,int pageIndex,String type,String id) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType",Const.GET_COMMENT);
		map.put("ParentID", type);
		map.put("Key", id);
		map.put("PageSize", Const.PAGE_SIZE);
		map.put("curPage", pageIndex);
		url = makeURL(url, map);
		String result = http_get(url);
    	return CommItem.parse(result);
	}
	
	/**
	 * Asks only for page 1 with PAGE_SIZE_MAX, so any cameras beyond that page size are never
	 * fetched.
	 */
	public static List<MyCamera> listCameras(AppContext cxt) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType",Const.CAMERA_OFCLASS);
		map.put("ParentID", cxt.getClass_id());
		map.put("Key", "");
		map.put("PageSize", Const.PAGE_SIZE_MAX);
		map.put("curPage", 1);
		url = makeURL(url, map);
		String result = http_get(url);
    	return MyCamera.parse(result);
	}
	
	/**
	 * videoid and videotype fill ParentID and Key, and a single page is requested.
	 */
	public static PlayLink getVideoURL(AppContext cxt,String videoid,String videotype) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType",Const.VIDEO_URL);
		map.put("ParentID",videoid);
		map.put("Key",videotype);
		map.put("PageSize", Const.PAGE_SIZE_MAX);
		map.put("curPage", 1);
		url = makeURL(url, map);
		String result = http_get(url);
    	return PlayLink.parse(result);
	}
	
	/**
	 * Returns the integer from parseRtCheck, which is -1 on any failure, so callers must treat -1
	 * as not known rather than as a server value.
	 */
	public static int checkRTVideoEnable(AppContext cxt) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType",Const.CHECK_REAL_VIDEO_ENABLE);
		map.put("ParentID",cxt.getSch_id());
		map.put("Key","");
		map.put("PageSize",Const.PAGE_SIZE_MAX);
		map.put("curPage",1);
		url = makeURL(url, map);
		String result = http_get(url);
    	return parseRtCheck(result);
	}
	
	/**
	 * Uses its own page size, PAGE_SIZE_PW, instead of PAGE_SIZE.
	 */
	public static List<PicItem> listPictureWall(AppContext cxt, int pageIndex, String js_jy) throws AppException {
		String url = "http://api.example/nopage/ListInfo";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("ListType",Const.PICTURE_WALL);
		map.put("ParentID",cxt.getClass_id());
		map.put("Key",js_jy);
		map.put("PageSize",Const.PAGE_SIZE_PW);
		map.put("curPage",pageIndex);
		url = makeURL(url, map);
		String result = http_get(url);
    	return PicItem.parse(result);
	}

	/**
	 * Uploads one image as PostFile for the current class. The InterruptFlag is null here, so this
	 * upload gets no flag to cancel through. pos is forwarded unchanged to the progress listener.
	 */
	public static boolean uploadPicWallImg(AppContext cxt,Handler handler,File file,String type,int pos) throws AppException {
		String url = "http://api.example/nopage/PostAllFile";
		//参数
		Map<String,Object> pmap = new HashMap<String, Object>();
		pmap.put("CheckID", cxt.getCheckId());
		pmap.put("UserID",cxt.getLoginUser().getId());
		pmap.put("PostType",Const.UPFILE_INF_IMGS);
		pmap.put("SubTypeID",type);
		pmap.put("PostItemID",cxt.getClass_id());
		//文件
		Map<String,File> fmap = new HashMap<String, File>();
		fmap.put("PostFile", file);
		
		String result = post_attach(url, pmap, fmap, handler,pos,null);
		
		// Any reply without a true Success field, including one that cannot be parsed, is reported
		// as false rather than thrown.
		return checkstatus(result);
	}
	
	/**
	 * Uploads a video with its title and info under the context's current function name and the
	 * given theme. flag is passed on so the upload can be cancelled, which ends in
	 * AppException.cancel_upload.
	 */
	public static boolean uploadThemeVideo(AppContext cxt,Handler handler,InterruptFlag flag,File file,String title,String info,String themeid) throws AppException {
		String url = "http://api.example/nopage/PostAllFile";
		//参数
		Map<String,Object> pmap = new HashMap<String, Object>();
		String sub_type = cxt.getFuncname();
		pmap.put("CheckID", cxt.getCheckId());
		pmap.put("UserID",cxt.getLoginUser().getId());
		pmap.put("PostType",Const.UPFILE_UALLVIDEO);
		pmap.put("SubTypeID",sub_type);
		pmap.put("ThemeTypeID",themeid);
		pmap.put("SchoolID",cxt.getSch_id());
		// PostItemID (the class id) is left out only when the function name equals this fixed
		// string; every other function name sends it.
		if (!"\u89c6\u9891\u4e13\u680f".equals(sub_type)) {
			pmap.put("PostItemID",cxt.getClass_id());
		}
		pmap.put("Title",title);
		pmap.put("Info",info);
		pmap.put("FileRight",1);
		//文件
		Map<String,File> fmap = new HashMap<String, File>();
		fmap.put("PostFile", file);
		
		// Unlike uploadPicWallImg, this passes -1 as pos and a real InterruptFlag.
		String result = post_attach(url, pmap, fmap, handler,-1,flag);
		
		return checkstatus(result);
	}
	
	/**
	 * Which fields are sent depends on type. THEME_ADD sends icon, title, info and subtype.
	 * THEME_EDIT sends icon, title and info with themeid as PostItemID. Any other type sends only
	 * themeid. Every field that is sent must be non-null, because http_post calls toString on each
	 * value.
	 */
	public static boolean postTheme(AppContext cxt,String type,String subtype,String icon,String title,String info,String themeid) throws AppException {
		String url = "http://api.example/nopage/PostAllText";
		//参数
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("PostType", type);
		//发起话题
		if(Const.THEME_ADD.equals(type)) {
			map.put("PostString",icon);
			map.put("Title",title);
			map.put("Info",info);
			map.put("SubTypeID", subtype);
			//编辑话题
		} else if(Const.THEME_EDIT.equals(type)) {
			map.put("PostString",icon);
			map.put("Title",title);
			map.put("Info",info);
			map.put("PostItemID", themeid);
		} else {
			map.put("PostItemID", themeid);
		}
		String result = http_post(url, map);  
		
		return checkstatus(result);
	}
	
	/**
	 * id and type fill PostItemID and SubTypeID, and the comment text goes in PostString.
	 */
	public static boolean postComm(AppContext cxt,String id,String type,String comment) throws AppException {
		String url = "http://api.example/nopage/PostAllText";
		//参数
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("PostType", Const.SUB_COMMENT);
		map.put("PostString", comment);
		map.put("SubTypeID", type);
		map.put("PostItemID", id);
		
		String result = http_post(url, map);
		
		return checkstatus(result);
	}
	
	/**
	 * The old password travels in Info and the new one in PostString. The result follows the same
	 * Success rule as the other posts.
	 */
	public static boolean changePwd(AppContext cxt,String old_pwd,String new_pwd) throws AppException {
		String url = "http://api.example/nopage/PostAllText";
		//参数
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("CheckID", cxt.getCheckId());
		map.put("UserID",cxt.getLoginUser().getId());
		map.put("PostType", Const.CHANGE_PWD);
		map.put("Info", old_pwd);
		map.put("PostString", new_pwd);
		
		String result = http_post(url, map);

		return checkstatus(result);
	}

	/**
	 * Reads Success as a string and accepts it case-insensitively as "true". Bad JSON, a missing
	 * key or any other value gives false, so no failure escapes this method.
	 */
	private static boolean checkstatus(String result) {
		//是否成功
		boolean flag = false;
		try {
			JSONObject jsonobj = new JSONObject(result);
			flag = Boolean.parseBoolean(jsonobj.getString("Success"));
		} catch (Exception e) {	
		}
		return flag;
	}
	
	/**
	 * Returns Const.V_PROTOCOL joined with SerData only when Success is true. Otherwise, or on any
	 * parse error, it returns null.
	 */
	private static String extractVideoURL(String result) {
		String url = null;
		try {
			JSONObject jsonobj = new JSONObject(result);
			boolean flag = Boolean.parseBoolean(jsonobj.getString("Success"));
			if (flag) {
				url = Const.V_PROTOCOL + jsonobj.getString("SerData");
			}
		} catch (Exception e) {
		}
		return url;
	}
	
	/**
	 * Returns SerData as an integer when Success is true, for example "SerData":"1" gives 1. It
	 * gives -1 for a false Success, bad JSON, a missing SerData or a non-numeric one.
	 */
	private static int parseRtCheck(String result) {
		int flag = -1;
		try {
			JSONObject jsonobj = new JSONObject(result);
			boolean success= Boolean.parseBoolean(jsonobj.getString("Success"));
			if (success) {
				flag = Integer.parseInt(jsonobj.getString("SerData"));
			}
		} catch (Exception e) {	
		}
		return flag;
	}
}
