/*
 * Network and file helpers for the app. Download0 fetches a URL into a local file under a size
 * cap, and Upload0 posts a file together with app id, user id and app version as a multipart form;
 * both read the app's version name through GetVersion. Download and Upload call their "0" worker,
 * and if it throws they call it once more with the same arguments; an exception from that second
 * call propagates to the caller. createUserID derives an ID through getHash, which starts from
 * getSHA256 of the input and then hashes repeatedly. Decompress and Compress unpack or pack a
 * single ZIP entry.
 */
package com.gmail.g30310.HachuDen01;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppNet {
    
    // Get the App version. If Error so return "0.0.0.0"@String
    private static String GetVersion(Context ctx){
        // This default is kept only when the package lookup throws NameNotFoundException;
        // otherwise whatever versionName the package reports is returned.
        String version = "0.0.0.0";
        try{
            PackageManager pm   = ctx.getPackageManager();
            String         pac  = ctx.getPackageName();
            PackageInfo    info = pm.getPackageInfo(pac, PackageManager.GET_META_DATA);
            version = info.versionName;
        }catch (PackageManager.NameNotFoundException ex){
            // version is "0.0.0.0"@String
        }
        return version;
    }

    
    // Download a file from the server
    public static boolean Download(Context ctx
                                 , String username , String password
                                 , String httpurl
                                 , String appid , String userid
                                 , String filename , int maxsize) throws Exception{

        boolean result = false;
        try{
            // Only an exception triggers the second attempt; a plain false result from the size
            // check is returned without retrying.
            result = Download0(ctx , username , password , httpurl , appid , userid , filename , maxsize);
        }catch(Exception ex){
            // if failed, try once more with the same URL (never downgraded to HTTP)
            result = Download0(ctx , username , password , httpurl, appid , userid , filename , maxsize);
        }

        return result;
    }
    
    /**
     * Buffer size in bytes, used by the download copy loop and by ZIP extraction.
     */
    static final int BUFFER = 512;
    public static boolean Download0(Context ctx
                                  , String username , String password
                                  , String httpurl
                                  , String appid , String userid
                                  , String filename , int maxsize) throws Exception{
        
        boolean result = false;
        String  version = GetVersion(ctx);

        // Every "[appid]", "[version]" and "[userid]" in the template is replaced literally; for
        // example, "x/[appid]/[version]" with appid "a" and version "1.2" becomes "x/a/1.2".
        URL url = new URL(httpurl.replace("[appid]" , appid)
                             .replace("[version]" , version)
                        .replace("[userid]" , userid));
        URLConnection cx = url.openConnection();
        // Timeouts are in milliseconds: 10 s to connect and 5 s for each read.
        cx.setReadTimeout(5000);
        cx.setConnectTimeout(10000);
        if (username != null){
            // The Basic header is built as Base64 of "username:password"; NO_WRAP keeps the
            // encoded value on one line, as a header value needs.
            cx.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ':' + password).getBytes(),
                                                           Base64.NO_WRAP));
        }

        BufferedInputStream in  = null;
        FileOutputStream    out = null;
        byte[]              buf = new byte[BUFFER];
        File                file = null;
        int                len = 0;
        
        file = new File(filename);
        // The existing file at the target path is deleted before the input stream is opened, so a
        // failure from here on leaves either no file or a partial one.
        if (file.exists()){ file.delete();}
        in   = new BufferedInputStream(cx.getInputStream() , BUFFER);
        try{
            out  = new FileOutputStream(file);
        }catch(IOException ex){
            in.close();
            throw ex;
        }
        // getContentLength returns -1 when the server sends no length, and then the equality check
        // below cannot hold, so the result is false.
        int fsize = cx.getContentLength();  // Length of downloading file.
        try{
            int rsize = 0;
            while(-1 != (rsize = in.read(buf))){
                out.write(buf , 0 , rsize);
                len += rsize;
                // The check runs after a whole chunk is written, so the file can pass maxsize by
                // up to BUFFER-1 bytes; with maxsize 1000 and 512-byte reads, it stops at 1024.
                if(maxsize <= len){
                    // size limit reached
                    break;
                }
            }
        }catch(IOException ex){ 
            // keep what was received so far; the size check below decides
        }
        in.close();
        out.flush();
        out.close();
        // The result is true only when the bytes received equal the announced Content-Length and
        // are not zero, so a download that is cut short, capped or empty reports false.
        if (fsize == len  && len != 0){
            result = true;
        }
        return result;
    }

    // バイナリデータ送信（multipart/form）
    public static String Upload(Context ctx
                              , String username , String password
                              , String httpurl
                              , String appid , String userid
                              , String filename) throws Exception{
        String res = "";
        try{
            // The server's reply is tagged " HTTPS" after the first attempt or " RETRY" after the
            // second, so the caller can tell which attempt answered.
            res = Upload0(ctx , username , password , httpurl, appid , userid , filename) + " HTTPS";
        }catch(Exception ex){
            // 失敗したので同じURLでもう一度(HTTPへは落とさない)。
            res = (Upload0(ctx , username , password , httpurl, appid , userid , filename)) + " RETRY";
        }

        return res;
    }
    public static String Upload0(Context ctx
            , String username , String password
            , String httpurl
            , String appid , String userid
            , String filename) throws Exception{
        String msg = "";

        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (username != null){
        	UsernamePasswordCredentials credentials = 
        			new UsernamePasswordCredentials(username, password);
        	// A null host with ANY_PORT makes these credentials apply to any host and any port
        	// that issues a challenge.
        	AuthScope authScope = new AuthScope(null, AuthScope.ANY_PORT);
        	httpClient.getCredentialsProvider().setCredentials(authScope, credentials);
        }

        String version = GetVersion(ctx);

        // Unlike Download0, the URL is used exactly as given, with no placeholder substitution.
        HttpPost        httpPost        = new HttpPost(httpurl);
        BasicResponseHandler responseHandler = new BasicResponseHandler();

        // mulitpart builder
        MultipartEntityBuilder  mb   = MultipartEntityBuilder.create();
        mb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The form fields are a1 for app id, u1 for user id, v1 for version and f1 for the file
        // contents.
        mb.addPart("a1" , new StringBody(appid , ContentType.DEFAULT_TEXT));
        mb.addPart("u1" , new StringBody(userid, ContentType.DEFAULT_TEXT));
        mb.addPart("v1" , new StringBody(version, ContentType.DEFAULT_TEXT));
        mb.addPart("f1" , new FileBody(new File(filename)));

        httpPost.setHeader("enctype" , "multipart/form-data");

        httpPost.setEntity(mb.build());

        try{
            // BasicResponseHandler returns the body as a string on success and throws for a status
            // of 300 or above, which sends Upload into its second attempt. The connection manager
            // is shut down on both paths.
            msg = httpClient.execute(httpPost, responseHandler);
        }finally{
            httpClient.getConnectionManager().shutdown();
        }
        return msg;
    }
    
    // ユーザIDを作る
    public static String createUserID(String hachuid , String httpurl){
    	// The URL acts as the pepper, so the same id produces different user IDs for different
    	// server URLs; the hash runs 64 rounds.
    	return getHash(hachuid , httpurl , 64);
    }
    
    // for createUserID
    public static String getHash(String src , String pepper , int loops){
    	// The first round hashes "" + hex(SHA-256(src)) + pepper, and each later round hashes the
    	// previous hex digest + that same hash + pepper. digest() resets mdg, so each round hashes
    	// only its own input. The result is 64 lowercase hex characters, or "" if SHA-256 is
    	// unavailable.
    	String hash = getSHA256(src);
    	String ret  = "";
    	StringBuffer strbuf = new StringBuffer();
    	MessageDigest mdg;
    	
    	try {
			mdg = MessageDigest.getInstance("SHA-256");
			ret = "";
		} catch (Exception e) {
			return "";
		}
		for (int i = 0; i < loops; i++){
			try {
				mdg.update((ret + hash + pepper).getBytes());
				strbuf.setLength(0);
				byte[] bytes = mdg.digest();
		    	for (int j = 0; j < bytes.length; j++) {
		    		int val = bytes[j] & 0xff;
		    		// A byte of 0x0F or less gets a leading '0' so every byte becomes two hex
		    		// digits; for example, 0x0a becomes "0a", which keeps the string at 64
		    		// characters.
		    		if (val <= 0x0F){
		    			strbuf.append('0');
		    			strbuf.append(Integer.toHexString(val));
		    		}else{
		    			strbuf.append(Integer.toHexString(val));
		    		}
		    	}
		    	ret = strbuf.toString();
			} catch (Exception e) {
				break;
			}
		}
    	return ret;
    }
    
    // for getHash
    public static String getSHA256(String src){
    	StringBuffer ret = new StringBuffer();
    	try {
			MessageDigest mdg = MessageDigest.getInstance("SHA-256");
			// getBytes uses the platform default charset, so non-ASCII input is hashed in that
			// encoding. Any exception empties the buffer and "" is returned.
			mdg.update(src.getBytes());
			byte[] bytes = mdg.digest();
	    	for (int i = 0; i < bytes.length; i++) {
	    		int val = bytes[i] & 0xff;
	    		if (val <= 0x0F){
	    			ret.append('0');
	    			ret.append(Integer.toHexString(val));
	    		}else{
	    			ret.append(Integer.toHexString(val));
	    		}
	    	}
		} catch (Exception e) {
			ret.setLength(0);
		}
    	
		return ret.toString();
    }
        
    static final int TOOMANY = 0x40;
    /**
     * Byte ceiling for the extracted entry, 1,024,000 bytes.
     */
    static final int TOOBIG  = 1024000;
    // ZIPファイルの内にあるエントリーファイルを取り出す。
    // target   = "named.dat"
    // filename = "/sdcard/down.zip"
    // dstname  = "/sdcard/named.dnd"
    public static void Decompress(String target , String filename , String dstname) throws Exception{
        FileInputStream     in   = new FileInputStream(filename);
        BufferedInputStream bf   = new BufferedInputStream(in);
        ZipInputStream      zipin= new ZipInputStream(bf);
        try{
          
          ZipEntry ent;
          int total = 0;
          
          // 目的ファイルをシークします。
          while((ent = zipin.getNextEntry()) != null){
            // Entry names are compared ignoring case, and only the first matching entry is
            // extracted before the search loop ends.
            if (0 == ent.getName().compareToIgnoreCase(target)){
                int count = 0;
                byte data[] = new byte[BUFFER];
                FileOutputStream out = new FileOutputStream(dstname); // 展開するファイル名
                BufferedOutputStream bo = new BufferedOutputStream(out , BUFFER);

                try{
                  while ((count = zipin.read(data , 0 , BUFFER)) != -1) {
                    bo.write(data, 0, count);
                    total += count;
                    // The chunk that crosses the limit has already been written, so the output
                    // file holds a little more than TOOBIG when the exception below is thrown.
                    if (TOOBIG < total){
                      break;
                    }
                  }
                    bo.flush();
                }finally{
                    bo.close();
                }
                    zipin.closeEntry();
                    break;
            }
          }
          
          // The limit is reported only after the output file is closed. If no entry matches,
          // nothing is written and no error is raised.
          if (TOOBIG < total){
            throw new IllegalStateException("File being unzipped is too big.");
          }
        }finally{
          zipin.close();
        }
    }
    
    
    // ZIP圧縮、filename を entryname というエントリー1つだけで格納する
    public static void Compress(String entryname , String filename , String zipname) throws Exception{
      File f = new File(filename);
      if (!f.exists()){
        throw new IllegalStateException("FileNotFound");
      }
      
      ZipOutputStream zipout;
      zipout = new ZipOutputStream(new FileOutputStream(zipname));
      byte body[] = new byte[1024];
      int count;
      CheckedInputStream checksum;
      
      try{
        checksum = new CheckedInputStream(new FileInputStream(filename), new CRC32());
        try{
          ZipEntry zipent = new ZipEntry(entryname);
          // The entry takes its timestamp and declared size from the source file.
          zipent.setTime(f.lastModified());
          zipent.setSize(f.length());
          zipout.putNextEntry(zipent);
          while((count = checksum.read(body , 0 , body.length)) != -1 ){
            zipout.write(body , 0 , count);
          }
          zipout.closeEntry();
        }finally{
          checksum.close();
        }
      
        zipout.flush();
      }finally{
        zipout.close();
      }
    }

    
}
