/*
 * Stores JSON viewport blocks as gzip files under root/map-viewport-v2, one file per namespace,
 * publication id and tile key. Blocks that have a contentHash also get a copy under the id
 * "latest". put checks the dataset version, stamps the block, writes temp files, renames them into
 * place and trims the folder. Reads decompress under a size limit and reject truncated or
 * mismatched blocks. publicationLock orders renames, reader opens and trim deletions against each
 * other.
 */
package cn.zalleno.mapsdk.services.map;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Gzip-compressed viewport blocks on disk, named by a hash of namespace, version and tile key. */
final class ViewportDiskCache {
 private final File directory;
 private final String namespace;
 private final String displayVersion;
 /* Guards the renames that publish files, the opening of files by readers, and deletions while trimming. */
 private final Object publicationLock=new Object();
 /**
  * Held around each trim, so two puts never trim at the same time.
  */
 private final Object trimLock=new Object();

 /**
  * A display version adds a suffix to the namespace, so its files hash to names that differ from
  * those of the plain namespace.
  */
 ViewportDiskCache(File root,String namespace){this(root,namespace,"");} ViewportDiskCache(File root,String namespace,String displayVersion){directory=new File(root,"map-viewport-v2");this.displayVersion=displayVersion;this.namespace=namespace+(displayVersion.isEmpty()?"":"|display="+displayVersion);}
 /**
  * A block matches when its datasetVersion equals the publication id or, when one is set, the
  * display version.
  */
 private boolean matches(String publication,JSONObject data){String reported=data.optString("datasetVersion");return publication.equals(reported)||!displayVersion.isEmpty()&&displayVersion.equals(reported);}
 /**
  * The name is the lowercase hex SHA-256 of namespace, publication id and tile key joined by
  * newlines, plus ".gz"; any failure becomes an IllegalStateException.
  */
 private File file(String publicationId,String tileKey){try{byte[]hash=MessageDigest.getInstance("SHA-256").digest((namespace+"\n"+publicationId+"\n"+tileKey).getBytes(StandardCharsets.UTF_8));char[]hex=new char[hash.length*2];String chars="0123456789abcdef";for(int i=0;i<hash.length;i++){hex[i*2]=chars.charAt((hash[i]&255)>>>4);hex[i*2+1]=chars.charAt(hash[i]&15);}return new File(directory,new String(hex)+".gz");}catch(Exception e){throw new IllegalStateException(e);}}

 JSONObject publicationBlock(String publicationId,String tileKey){return read(file(publicationId,tileKey),publicationId);}
 JSONObject publicationBlock(String publicationId,String tileKey,int[]remainingBytes){return read(file(publicationId,tileKey),publicationId,remainingBytes);}
 /** A block is fresh for 15 seconds after it was validated. */
 static boolean fresh(JSONObject block,long nowMs){
  // A missing _validatedAt counts as 0, so such a block is stale, and a negative age is treated as
  // stale too.
  if(block==null)return false;long age=nowMs-block.optLong("_validatedAt",0);return age>=0&&age<15000L;
 }
 JSONObject get(String publicationId,String tileKey){JSONObject block=publicationBlock(publicationId,tileKey);return fresh(block,System.currentTimeMillis())?block:null;}
 /**
  * No version check is made on the latest copy.
  */
 JSONObject latest(String tileKey){return read(file("latest",tileKey),null);}
 private JSONObject read(File target,String publicationId){return read(target,publicationId,null);}
 /**
  * The limit counts decompressed bytes: 16 MiB, or less when a budget is passed; remainingBytes[0]
  * carries that budget across calls.
  */
 private JSONObject read(File target,String publicationId,int[]remainingBytes){int limit=remainingBytes==null?16_777_216:Math.min(16_777_216,remainingBytes[0]);
  InputStream opened;
  // Touching the file under the lock makes trim spare it, because trim deletes only files whose
  // timestamp is unchanged since it listed them; a file that cannot be opened reads as null.
  try{synchronized(publicationLock){FileInputStream file=new FileInputStream(target);target.setLastModified(System.currentTimeMillis());opened=file;}}catch(IOException ignored){return null;}
  // Going over the limit returns null. The size read is deducted from the budget before parsing,
  // even if the block is then rejected, and read or parse errors also give null.
  try(InputStream raw=opened;GZIPInputStream input=new GZIPInputStream(raw);ByteArrayOutputStream data=new ByteArrayOutputStream()){byte[]buffer=new byte[8192];int count;while((count=input.read(buffer))!=-1){if(data.size()+count>limit)return null;data.write(buffer,0,count);}if(remainingBytes!=null)remainingBytes[0]-=data.size();JSONObject result=new JSONObject(data.toString("UTF-8"));return(publicationId==null||matches(publicationId,result))&&!result.optBoolean("truncated")?result:null;}catch(IOException|JSONException ignored){return null;}
 }

 void put(String publicationId,String tileKey,JSONObject block){put(publicationId,tileKey,block,"");}
 /**
  * Truncated or mismatched blocks are skipped. The stored copy drops any old _offlineStamp, adds a
  * non-empty grant and records _validatedAt. Temp files are renamed under publicationLock. trim
  * then removes files beyond the 512 newest, beyond 64 MiB counted newest first, or older than
  * seven days. I/O errors are ignored, and finally deletes any temp file that was not renamed.
  */
 void put(String publicationId,String tileKey,JSONObject block,String serverGrant){if(block.optBoolean("truncated")||!matches(publicationId,block))return;try{JSONObject record=new JSONObject();Iterator<String> names=block.keys();while(names.hasNext()){String name=names.next();if(!"_offlineStamp".equals(name))record.put(name,block.get(name));}if(!serverGrant.isEmpty())record.put("_offlineStamp",serverGrant);record.put("_validatedAt",System.currentTimeMillis());block=record;}catch(JSONException ignored){return;}byte[]data=block.toString().getBytes(StandardCharsets.UTF_8);if(data.length>16_777_216||!directory.isDirectory()&&!directory.mkdirs()&&!directory.isDirectory())return;File target=file(publicationId,tileKey);File temporary=null;File temporaryLatest=null;try{temporary=File.createTempFile(target.getName(),".tmp",directory);try(OutputStream output=new GZIPOutputStream(new FileOutputStream(temporary))){output.write(data);}File latest=block.has("contentHash")?file("latest",tileKey):null;if(latest!=null){temporaryLatest=File.createTempFile(latest.getName(),".tmp",directory);Files.copy(temporary.toPath(),temporaryLatest.toPath(),StandardCopyOption.REPLACE_EXISTING);}synchronized(publicationLock){Files.move(temporary.toPath(),target.toPath(),StandardCopyOption.REPLACE_EXISTING);if(latest!=null)Files.move(temporaryLatest.toPath(),latest.toPath(),StandardCopyOption.REPLACE_EXISTING);}synchronized(trimLock){trim();}}catch(IOException ignored){}finally{if(temporary!=null)temporary.delete();if(temporaryLatest!=null)temporaryLatest.delete();}}

 /** Deletes files beyond the newest 512, beyond 64 MiB in total, or older than seven days; callers hold trimLock. */
 private void trim(){File[]files=directory.listFiles((dir,name)->name.endsWith(".gz"));if(files==null)return;Map<File,Long>seen=new HashMap<>();for(File item:files)seen.put(item,item.lastModified());Arrays.sort(files,Comparator.comparingLong(item->seen.get(item)).reversed());long bytes=0;long now=System.currentTimeMillis();for(int i=0;i<files.length;i++){bytes+=files[i].length();if(i>=512||bytes>64L*1024*1024||now-seen.get(files[i])>604_800_000L)synchronized(publicationLock){if(files[i].lastModified()==seen.get(files[i]))files[i].delete();}}}
}
