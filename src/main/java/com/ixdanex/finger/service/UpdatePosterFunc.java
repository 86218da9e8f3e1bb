/*
 * Keeps the posters folder in step with the server's poster list. Each listed poster is downloaded
 * only when its local file's MD5 differs. The local paths are then saved under "posters" in the
 * "poster" SharedPreferences, and every other file in the folder is deleted. Any download or
 * list-fetch failure throws out of update, so that round saves and deletes nothing, and the base
 * loop logs the error.
 */
package com.ixdanex.finger.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dlg.RestfulUtil;
import com.ixdanex.finger.util.Md5Util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.AuthenticationException;

public class UpdatePosterFunc extends UpdateFunc {

    static final String SP_KEY = "poster";

    public UpdatePosterFunc(Context context) {
        super(context);
    }

    @Override
    protected void update() throws Exception {
        logger.i("start get poster");
        List<Poster> posterList = getPosterList();

        String posters_str = "";
        final List<String> posters = new ArrayList<>();
        for (Poster poster : posterList) {
            checkAndDownload(poster);
            // Joins the paths with tabs, and trim removes the leading one: paths a and b give
            // "a\tb", and an empty list stores "".
            posters_str += ("\t" + poster.getPath());
            posters.add(poster.getPath());
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("posters", posters_str.trim()).commit();

        File[] delete_files = getDeletePosterList(posters);
        if (delete_files != null) {
            for (File file : delete_files) {
                file.delete();
            }
        }

        logger.i("get poster success");
    }

    /**
     * Returns every file in the posters directory whose absolute path is not kept, leftover ".tmp"
     * files included. listFiles gives null when the directory is absent, which the caller checks.
     */
    private File[] getDeletePosterList(final List<String> saveList) {
        File dir = new File(AppConfig.getPostersDir());
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !saveList.contains(pathname.getAbsolutePath());
            }
        });
    }

    private void checkAndDownload(Poster poster) throws IOException, AuthenticationException {
        File file = new File(poster.getPath());
        boolean md5match = checkMd5(file, poster.getMd5());
        if (!md5match) {
            // Downloads to a sibling ".tmp" file and renames it, so a download that breaks off
            // never leaves a partial file under the poster's own name.
            File tmp = new File(file.getAbsoluteFile() + ".tmp");
            RestfulUtil.RestfulBuilder
                    .create(poster.getUrl())
                    .doGet()
                    .save(tmp);
            tmp.renameTo(file);
        }

    }

    /**
     * A missing or unreadable file is logged and counts as a mismatch, which makes
     * checkAndDownload fetch it.
     */
    private boolean checkMd5(File file, String fileMd5) {
        boolean matched = false;
        try {
            String md5 = Md5Util.getMd5(file);
            if (fileMd5.equals(md5)) {
                matched = true;
            } else {
                logger.e("md5 mismatch:" + md5 + " -> " + fileMd5);
            }
        } catch (Exception e) {
            logger.e(e, "get md5 failed:" + file.getAbsolutePath());
        }
        return matched;
    }

    private List<Poster> getPosterList() throws IOException, AuthenticationException {
        String poster_list = RestfulUtil.RestfulBuilder
                .create(AppConfig.getAppServerUrl() + "/poster/poster.list")
                .doGet()
                .toUTF8();

        List<Poster> result = new ArrayList<>();
        if (poster_list != null) {
            // Each line is "md5 name", split at the first space, and lines without a space are
            // skipped. For example "abc p/1.jpg" gives md5 "abc", path <postersDir>/1.jpg and URL
            // <server>/poster/p/1.jpg.
            for (String tmp : poster_list.split("\n")) {
                int index = tmp.indexOf(' ');
                if (index < 0) {
                    continue;
                }
                Poster poster = new Poster();
                poster.setMd5(tmp.substring(0, index));
                // Only the last name part is kept, so the file stays directly in the posters folder.
                poster.setPath(new File(AppConfig.getPostersDir(), new File(tmp.substring(index).trim()).getName()).getAbsolutePath());
                poster.setUrl(AppConfig.getAppServerUrl() + "/poster/" + tmp.substring(index).trim());

                result.add(poster);
            }
        }
        return result;
    }

    class Poster {
        private String md5;
        private String path;
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
