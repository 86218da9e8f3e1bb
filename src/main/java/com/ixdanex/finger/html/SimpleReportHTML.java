/*
 * Builds a test report as an HTML string from a SQLite database that ships as a raw resource and
 * is copied into the working directory. createReport refreshes that copy when needed and opens it
 * read-only. It then writes a title and one section per hand, and writeOneFinger fills each
 * section from three query helpers that turn matching rows into ordered lists. createPDF writes
 * the resulting markup to a file.
 */
package com.ixdanex.finger.html;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixdanex.finger.R;
import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleReportHTML {
    /**
     * Compared with the report metadata version stored in AppConfig; a mismatch makes createReport
     * copy the bundled database again.
     */
    static final String version = "v1.0.0";
    static Logger logger = Logger.getLogger(SimpleReportHTML.class);
    /**
     * Working copy of the bundled database, read by every query in this class.
     */
    static final File data_file = new File(AppConfig.getWorkingDir(), ".data.db");

    public static void createPDF(Context context, String name, boolean isAdult, String leftHand, String rightHand, String save_path) throws IOException, InterruptedException {
        String html = createReport(context, name, isAdult, leftHand, rightHand);
        // Writes the markup text to save_path through a PrintWriter; closing the writer also
        // closes the file stream.
        OutputStream os = new FileOutputStream(save_path);
        PrintWriter writer = new PrintWriter(os);
        writer.write(html);
        writer.close();
    }

    public static String createReport(Context context, String name, boolean isAdult, String leftHand, String rightHand) throws IOException {
        // The copy is overwritten from the raw resource when the stored version differs from
        // version or the file does not exist.
        if (!version.equals(AppConfig.getReportMetadataVersion()) || !data_file.exists()) {
            loadData(context);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(data_file.getAbsolutePath(),
                null, SQLiteDatabase.OPEN_READONLY,
                new DatabaseErrorHandler() {
                    @Override
                    public void onCorruption(SQLiteDatabase dbObj) {
                        logger.e("数据库错误:" + dbObj.getPath());
                    }
                });
        // The name is HTML-encoded once here and the encoded form is reused in every heading,
        // because HTML inserts string children unescaped.
        String htmlName = TextUtils.htmlEncode(name);
        HTML html = new HTML("html").putProperty("style", "margin: 20");
        html.addSubItem("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
        html.addSubItem("<meta name=\"viewport\" content=\"width=device-width\" />");
        html.addSubItem(new HTML("h2")
                .addSubItem(String.format("%s的先天人格测试报告", htmlName))
                .putProperty("align", "center"));
        // &lt; and &gt; render as literal angle brackets around the group label.
        html.addSubItem(new HTML("h2").addSubItem("&lt;" + (isAdult ? "成人" : "孩子") + "&gt;")
                .putProperty("align", "center"));
        // The left hand uses finger_index 0 and the right hand uses 5; these values select rows in
        // every table that writeOneFinger queries.
        writeOneFinger(db, html, htmlName, 0, leftHand, isAdult, "人际、开创");
        writeOneFinger(db, html, htmlName, 5, rightHand, isAdult, "内省、管理");
        String r = html.toString();
        db.close();
        return r;
    }

    /**
     * Appends four headed lists for one hand: the general explanation by finger_index, the traits
     * for finger_type, suggestions for that type, and common suggestions. For example, isAdult
     * true with index 5 and type T queries suggestion rows with finger_index "5", finger_type T
     * and suggestion_type "adult".
     */
    private static void writeOneFinger(SQLiteDatabase db, HTML html, String name, int finger_index, String finger_type, boolean isAdult, String intelligences) {
        html.addSubItem(new HTML("h3")
                .addSubItem(intelligences + "智能的解说"));
        // 手指智能解说
        html.addSubItem(getFingerExplain(db, finger_index));
        // 手指特质说明
        html.addSubItem(new HTML("h3")
                .addSubItem(name + "的" + intelligences + "的特质说明  &lt;" + TextUtils.htmlEncode(finger_type) + "&gt;"));

        // finger_type is passed raw as a query argument, while the heading above shows its encoded
        // form.
        html.addSubItem(getFingerTypeExplain(db, finger_index, finger_type));
        // 给用户的建议
        html.addSubItem(new HTML("h3")
                .addSubItem("给" + name + "的建议"));
        // 针对目前状态的工作方式和生活方式的建议
        html.addSubItem(getSuggestion(db, isAdult ? "adult" : "child", finger_index, finger_type));
        // 手指通用建议
        html.addSubItem(new HTML("h3").addSubItem("通用建议"));
        // The literal type COMMON selects the general suggestions that do not depend on the user's
        // finger_type.
        html.addSubItem(getSuggestion(db, isAdult ? "adult" : "child", finger_index, "COMMON"));
    }

    /**
     * Copies the raw resource byte for byte over data_file and closes both streams in finally,
     * even when opening or copying fails; any exception propagates to createReport.
     */
    private static void loadData(Context context) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getResources().openRawResource(R.raw.data);
            os = new FileOutputStream(data_file);
            StreamUtil.streamCopy(is, os);
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Each helper runs one parameterized query ordered by index_ and wraps the first column of
     * every row as an li inside a new ol. No rows gives an empty <ol></ol>, and finger_index is
     * passed as its decimal string.
     */
    private static HTML getFingerExplain(SQLiteDatabase db, int finger_index) {
        HTML list = new HTML("ol");
        Cursor c = db.rawQuery("select explain " +
                " from finger_explain " +
                "where finger_index = ? " +
                "order by index_", new String[]{"" + finger_index});
        while (c.moveToNext()) {
            list.addSubItem(new HTML("li").addSubItem(c.getString(0)));
        }
        c.close();
        return list;
    }

    private static HTML getFingerTypeExplain(SQLiteDatabase db, int finger_index, String finger_type) {
        HTML list = new HTML("ol");
        Cursor c = db.rawQuery("select explain " +
                "from finger_type_explain " +
                "where finger_index = ? and finger_type = ? " +
                "order by index_", new String[]{"" + finger_index, finger_type});
        while (c.moveToNext()) {
            list.addSubItem(new HTML("li").addSubItem(c.getString(0)));
        }
        c.close();
        return list;
    }

    /**
     * which is "adult" or "child", as chosen in writeOneFinger, and filters on suggestion_type.
     */
    private static HTML getSuggestion(SQLiteDatabase db, String which, int finger_index, String finger_type) {
        HTML list = new HTML("ol");
        Cursor c = db.rawQuery("select suggestion " +
                "from finger_suggestion " +
                "where finger_index = ? and finger_type = ? and suggestion_type = ? " +
                "order by  index_", new String[]{"" + finger_index, finger_type, which});
        while (c.moveToNext()) {
            list.addSubItem(new HTML("li").addSubItem(c.getString(0)));
        }
        c.close();
        return list;
    }

    /**
     * Same element builder as com.ixdanex.finger.html.HTML, with identical rendering; references
     * to HTML inside this class resolve to this nested type.
     */
    public static class HTML {
        private List<Object> subItems = new ArrayList<>();
        private Map<String, String> property = new HashMap<>();
        private String type;

        public HTML(String type) {
            this.type = type;
        }

        public HTML putProperty(String key, String value) {
            property.put(key, value);
            return this;
        }

        public HTML addSubItem(Object html) {
            subItems.add(html);
            return this;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append('<').append(type);
            // As in the top-level builder, attributes follow HashMap order and children are
            // appended unescaped through toString.
            for (Map.Entry<String, String> p : property.entrySet()) {
                builder.append(' ').append(p.getKey()).append("=\"").append(p.getValue()).append("\"");
            }
            builder.append('>');
            for (Object obj : subItems) {
                builder.append(obj.toString());
            }
            builder.append("</").append(type).append('>');
            return builder.toString();
        }
    }
}
