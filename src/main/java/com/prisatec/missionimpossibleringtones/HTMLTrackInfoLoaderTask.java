package com.prisatec.missionimpossibleringtones;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Track info of a live stream, read from the SHOUTcast (v1) status page 7.html at the stream's
 * server root. Any failure gives TrackInfo.empty().
 */
public class HTMLTrackInfoLoaderTask extends TrackInfoLoader<String> {

    private static final int TIMEOUT_MILLISECS = 5000;
    // SHOUTcast v1 serves 7.html only to browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    public HTMLTrackInfoLoaderTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        if ((urls.length == 0) || (urls[0] == null)) {
            return TrackInfo.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(page.toString());
        } catch (IOException e) {
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The text between the tags is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
     * the title is the rest of the line and may hold commas.
     */
    private static TrackInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        try {
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
            trackInfo.streamStatus = Integer.parseInt(fields[1].trim());
            trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
            trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
            trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
            trackInfo.bitrate = Integer.parseInt(fields[5].trim());
            trackInfo.currentSong = fields[6].trim();
            return trackInfo;
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
    }
}
