/*
 * Runs on a loader thread and downloads one image to map.sName, reporting progress and the outcome
 * through frag_Dialog_Load_Files.handler. When start and end markers are given, it first reads a
 * page and builds the image URL from the first line that contains both markers. It then follows at
 * most one redirect and copies the response to the file in 4096-byte chunks. Every return path
 * first sends an end message carrying the file name, or "error " plus the name, and returns an
 * empty string. The static work flag stops the copy between chunks.
 */
package ixsavio.pog;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import ixsavio.base.dialogs.frag_Dialog_Load_Files;

public class load_Image extends AsyncTaskLoader<String> {

    private final String msg_Title;
    private final MAP map = new MAP();
    private final boolean bo_offLine;
    /**
     * Set true by each new loader; setting it false from another thread ends the copy after the
     * current chunk.
     */
    public static volatile boolean work;

    public load_Image(Context context, Bundle args) {
        super(context);
        // Reads the same Bundle keys that Sput fills in onCreate.
        map.sName = args.getString("fName");
        map.sURL = args.getString("URL");
        map.sStart = args.getString("Start");
        map.sEnd = args.getString("End");
        map.sBegin = args.getString("Begin");
        msg_Title = args.getString("Title");
        bo_offLine = args.getBoolean("offLine", false);

        work = true;
    }

    @Override
    public String loadInBackground() {

        // In offline mode nothing is fetched, and the existing file name is reported as the
        // result.
        if (bo_offLine) {
            endLoad(map.sName);
            return "";
        }

        try {
            Message mess;
            Bundle data;
            if (frag_Dialog_Load_Files.handler != null) {
                mess = new Message();
                data = new Bundle();
                // A type 0 message carries the title plus two progress bars: cur_1/tot_1 and the
                // stage count cur_2/tot_2.
                data.putInt("type", 0);
                data.putString("msg", msg_Title);
                data.putInt("cur_1", 0);
                data.putInt("tot_1", 100);
                data.putInt("cur_2", 0);
                data.putInt("tot_2", 2);

                mess.setData(data);
                frag_Dialog_Load_Files.handler.sendMessage(mess);
            }

            URL url = new URL(map.sURL);

            // Page scraping happens only when both markers are non-empty; otherwise sURL is the
            // image itself.
            if (map.sStart.length() > 0 && map.sEnd.length() > 0) {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                conn.getInputStream()));
                String inputLine = null;

                //ищем строку с началом загрузки
                while ((inputLine = in.readLine()) != null) {
                    if (inputLine.contains(map.sStart) && inputLine.contains(map.sEnd)) {
                        break;
                    }
                }
                conn.disconnect();
                in.close();

                // readLine returns null at the end of the page, so null here means no line held
                // both markers.
                if (inputLine == null) {
                    endLoad("error " + map.sName);
                    return "";
                }

                Thread.sleep(2000);

                // The image path runs from the first sStart up to and including the first sEnd
                // after it. For a line with "/maps/a1.png" and markers "/maps/" and ".png", the
                // path is "/maps/a1.png", with sBegin put in front.
                int begin = inputLine.indexOf(map.sStart);
                int end = inputLine.indexOf(map.sEnd, begin) + map.sEnd.length();
                url = new URL(map.sBegin + inputLine.substring(begin, end));
            }

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty("Accept", "*/*");
            conn.setDoOutput(false);
            conn.setConnectTimeout(180000);
            conn.setReadTimeout(180000);
            conn.connect();
            int res = conn.getResponseCode();

            // Only one redirect hop is followed; the second connection's status is not checked
            // before it is read.
            if (res == HttpURLConnection.HTTP_MOVED_TEMP
                    || res == HttpURLConnection.HTTP_MOVED_PERM
                    || res == HttpURLConnection.HTTP_SEE_OTHER) {

                String newUrl = conn.getHeaderField("Location");
                conn.disconnect();
                conn = (HttpURLConnection) new URL(newUrl).openConnection();
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setConnectTimeout(180000);
                conn.setReadTimeout(180000);
                conn.connect();
            }

            InputStream input = conn.getInputStream();
            int fl = conn.getContentLength();

            File f = new File(map.sName);
            FileOutputStream out = new FileOutputStream(f);

            if (frag_Dialog_Load_Files.handler != null) {
                mess = new Message();
                data = new Bundle();
                data.putInt("type", 0);
                data.putString("msg", msg_Title);
                data.putInt("cur_1", 0);
                // A length of −1 (unknown) gives 0 here, because integer division truncates toward
                // zero.
                data.putInt("tot_1", fl / 1024);
                data.putInt("cur_2", 2);
                data.putInt("tot_2", 2);

                mess.setData(data);
                frag_Dialog_Load_Files.handler.sendMessage(mess);
            }

            byte buffer[] = new byte[4096];
            int count = 0;
            int size = 0;
            // read returns −1 at end of stream, which ends the loop; progress is sent in
            // kilobytes, so 12288 bytes shows as 12.
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                size = size + count;
                if (frag_Dialog_Load_Files.handler != null) {
                    mess = new Message();
                    data = new Bundle();
                    data.putInt("type", 1);
                    data.putInt("cur_1", size / 1024);
                    mess.setData(data);
                    frag_Dialog_Load_Files.handler.sendMessage(mess);
                }

                // A cancelled download is reported under its plain name, not as an error.
                if (!work) {
                    // download cancelled: keep what was written so far
                    out.flush();
                    input.close();
                    out.close();
                    conn.disconnect();
                    endLoad(map.sName);
                    return "";
                }
            }

            out.flush();
            input.close();
            out.close();
            conn.disconnect();
            endLoad(map.sName);
            return "";

        } catch (Exception e) {
            // Any failure, including a bad URL or network error, is reported with the "error "
            // prefix.
            endLoad("error " + map.sName);
            return "";
        }
    }

    /**
     * Sends the final message that the dialog receives; nothing is sent if no handler is
     * registered.
     */
    private void endLoad(String sName) {
        if (frag_Dialog_Load_Files.handler != null) {
            Message mess = new Message();
            Bundle data = new Bundle();
            data.putBoolean("end", true);
            data.putString("end_data", sName);
            mess.setData(data);
            frag_Dialog_Load_Files.handler.sendMessage(mess);
        }
    }
}
