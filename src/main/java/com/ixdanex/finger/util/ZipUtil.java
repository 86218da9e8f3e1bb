/*
 * Packs a user's fingerprint images and a JSON description of the user into one zip written to a
 * stream, path or file. The String and File overloads open a file stream and delegate to the
 * stream version. That version copies each fingerprint with its image paths rewritten to
 * zip-relative names, adds every image through writeFile, then swaps the copies into the user only
 * while writeJson serialises it. Images larger than 60 KiB are re-encoded as JPEG in place on disk
 * before being zipped.
 */
package com.ixdanex.finger.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserFp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

public class ZipUtil {
    static final Logger logger = Logger.getLogger(ZipUtil.class);
    /**
     * Finishes the zip but does not close out; the File overload closes it. Image file names must
     * be unique across all fingerprints and slots, since ZipOutputStream rejects a duplicate entry
     * name.
     */
    public static void zipUser(User user,OutputStream out) throws IOException {
        ZipOutputStream zout = new ZipOutputStream(out);
        // Favours speed over ratio; re-encoded JPEG data gains little from stronger deflation.
        zout.setLevel(Deflater.BEST_SPEED);

        List<UserFp> userFps = user.getUserFps();
        List<UserFp> newUserFps = new ArrayList<>();
        for(UserFp userFp : userFps){
            // A fresh copy is built so the JSON carries zip-relative paths while the caller's
            // UserFp objects keep their disk paths.
            UserFp tmp = new UserFp();
            tmp.setFingerIndex(userFp.getFingerIndex());
            tmp.setType(userFp.getType());
            tmp.setValidCount(userFp.getValidCount());
            // Each fingerprint has eight path slots; empty or null slots are skipped and stay
            // unset in the copy.
            for(int j=0;j<8;j++){
                String path = userFp.getPath(j);
                if(!StringUtil.isNullOrEmpty(path)){
                    File file = new File(path);
                    // The limit is 61440 bytes: a 100 KiB file (102400) is re-encoded, a 50 KiB
                    // file (51200) is zipped unchanged.
                    if(file.length() > 60*1024) {
                        logger.d("Image file is to large: %d => convert",file.length());
                        Bitmap bmp = BitmapFactory.decodeFile(path);
                        // Writes to a sibling ".tmp" file first, so a failed encode never
                        // truncates the original image.
                        File jpeg = new File(path + ".tmp");
                        OutputStream os = new FileOutputStream(jpeg);
                        try{
                            bmp.compress(Bitmap.CompressFormat.JPEG, 50, os);
                            os.close();
                            // Replaces the original file on disk, so the smaller JPEG is also what
                            // later zips will read.
                            jpeg.renameTo(file);
                            logger.d("convert success");
                        }catch(Exception e){
                            // On failure the temp file is removed and the untouched original is
                            // zipped as it was.
                            os.close();
                            jpeg.delete();
                            logger.d("convert error",e);
                        }
                    }
                    String filename = new File(path).getName();
                    // Entry paths in the JSON are relative to the "zip/" folder, matching where
                    // writeFile stores the image.
                    tmp.setPath(j,"images/" + filename);
                    writeFile(zout,"zip/images/" + filename,path);
                }
            }
            newUserFps.add(tmp);

        }
        // The user is mutated only for serialisation; the finally block restores the original list
        // even if writeJson throws.
        user.setUserFps(newUserFps);

        try {
            writeJson(zout, "zip/user.json",user);
        } finally {
            user.setUserFps(userFps);
        }

        zout.finish();
    }
    public static void zipUser(User user, String path) throws IOException{
        File outfile = new File(path);
        zipUser(user,outfile);
    }
    /**
     * Flushes before closing; close runs even when zipping fails.
     */
    public static void zipUser(User user, File file) throws IOException{
        OutputStream out = new FileOutputStream(file);
        try{
            zipUser(user,out);
            out.flush();
        }finally {
            out.close();
        }
    }

    /**
     * Starting the next entry also closes the current one, so entries are never closed explicitly
     * here. The image is streamed in 4 KiB chunks until read returns -1.
     */
    public static void writeFile(ZipOutputStream out,String entry,String filepath)throws IOException{
        logger.i("保存文件: "+filepath);
        out.putNextEntry(new ZipEntry(entry));
        InputStream in = new FileInputStream(filepath);
        byte[] buffer = new byte[4096];
        int len = 0;
        try{
            while(len != -1){
                len = in.read(buffer);
                if(len != -1){
                    out.write(buffer,0,len);
                }
            }
            out.flush();
        }finally {
            in.close();
        }
    }

    /**
     * A new ObjectMapper is built per call. The generator is only flushed, not closed, so the JSON
     * bytes reach the entry while the zip stream stays open for finish.
     */
    public static <T> void writeJson(ZipOutputStream out,String entry,T obj) throws IOException{
        out.putNextEntry(new ZipEntry(entry));
        ObjectMapper mapper= new ObjectMapper();
        JsonGenerator jsonGenerator = mapper.getJsonFactory().createJsonGenerator(out, JsonEncoding.UTF8);
        try{
            jsonGenerator.writeObject(obj);
        }finally {
            jsonGenerator.flush();
        }
    }

}
