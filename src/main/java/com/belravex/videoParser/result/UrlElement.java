package com.belravex.videoParser.result;

import java.util.ArrayList;
import java.util.List;

/** One definition (bit type: ST, SD, HD, XD or BD) of a video with its url list. */
public class UrlElement {
    public String bittype;
    public String bitrate = "";
    public String duration = "";
    public List<Dul> dullist = new ArrayList<Dul>();

    public UrlElement(String bittype) {
        this.bittype = bittype;
    }

    /** One url of a definition. */
    public static class Dul {
        public String url;

        public Dul(String url) {
            this.url = url;
        }
    }
}
